/*
 * Declares an empty class with no members in the file package.
 */
package com.calnelor.ultraman.git.server.file;

public class FileOperationUtils {
}
