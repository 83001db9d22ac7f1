/*
 * Declares the CacheEngine class, which has no fields or methods.
 */
package com.calnelor.ultraman.git.server.engine;

public class CacheEngine {
}
