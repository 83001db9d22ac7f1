/*
 * Unchecked exception signalling that an organization lookup did not return OK.
 */
package com.calnelor.ultraman.git.server.engine.exception;

public class MissingGroupException extends RuntimeException{
}
