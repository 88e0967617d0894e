/*
 * Project handler contract for Git that adds access to the owning GitApplication, the Git
 * configuration and File creation from a URI.
 */
package net.ralrolin.scmi.git.handler;

import java.io.File;

import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.git.GitApplication;
import net.ralrolin.scmi.git.util.GitConfiguration;

public interface IGitProjectHandler extends IProjectHandler {

    GitApplication getGitApplication();

    File createFile(String fileUri);

    GitConfiguration getGitConfig();
}
