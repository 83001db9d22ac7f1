/*
 * Checks that the generated GitService descriptor loads with the expected Java package, a
 * ResourceService of six methods, and the same PreviewResult descriptor that the message class
 * itself returns.
 */
package com.calnelor.ultraman.config.git;

import com.google.protobuf.Descriptors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GitServiceTest {

    @Test
    void descriptorLoadsWithTheServiceAndItsMessages() {
        Descriptors.FileDescriptor file = GitService.getDescriptor();
        assertEquals("com.calnelor.ultraman.config.git", file.getOptions().getJavaPackage());
        assertEquals(6, file.findServiceByName("ResourceService").getMethods().size());
        assertEquals(PreviewResult.getDescriptor(), file.findMessageTypeByName("PreviewResult"));
    }
}
