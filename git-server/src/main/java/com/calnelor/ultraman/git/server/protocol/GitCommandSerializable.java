/*
 * Declares a marker interface with no methods for the protocol package.
 */
package com.calnelor.ultraman.git.server.protocol;

public interface GitCommandSerializable {
}
