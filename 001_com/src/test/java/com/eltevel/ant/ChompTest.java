/*
 * Runs the chomp Ant task from a generated build file in a temporary folder and checks what it
 * writes. ant writes a one-target project that declares chomp, initialises an Ant Project and
 * configures it from that file. Each test then executes the run target.
 */
package com.eltevel.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The chomp task run by Ant from a build file. */
public class ChompTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Project ant(String task) throws Exception {
		File build = tmp.newFile("build.xml");
		// The taskdef binds the element name chomp to the Chomp class, so the task markup passed
		// in can be used inside target run.
		Files.write(build.toPath(), ("<project default=\"run\"><taskdef name=\"chomp\" classname=\"" + Chomp.class.getName()
				+ "\"/><target name=\"run\">" + task + "</target></project>").getBytes("UTF-8"));
		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, build);
		return project;
	}

	@Test
	public void chompsTheIncludedPages() throws Exception {
		File src = tmp.newFolder("src");
		File dest = new File(tmp.getRoot(), "dest");
		Files.write(new File(src, "page.html").toPath(), ("  <html>\n<head>\n  <title>标题</title>\n</head>\n<body>\n\n  <div>\n  text 文字\n  </div>\n</body>\n</html>\n")
				.getBytes("GBK"));
		Files.write(new File(src, "skip.txt").toPath(), "x".getBytes("GBK"));
		Project project = ant("<chomp dir=\"" + src + "\" destdir=\"" + dest + "\" includes=\"*.html\"/>");
		project.executeTarget("run");
		// Expected output: leading indentation and the empty line are gone, several line breaks
		// from body onwards are dropped, and there is no trailing newline. The file is read back
		// as GBK, like its input.
		assertEquals("<html>\n<head>\n<title>标题</title>\n</head>\n<body><div>text 文字\n</div></body></html>",
				new String(Files.readAllBytes(new File(dest, "page.html").toPath()), "GBK"));
		// includes="*.html" filters the source files, so the txt file is not copied.
		assertFalse(new File(dest, "skip.txt").exists());
	}

	@Test(expected = BuildException.class)
	public void dirIsRequired() throws Exception {
		// Without the dir attribute, running the target fails with BuildException.
		ant("<chomp destdir=\"x\"/>").executeTarget("run");
	}
}
