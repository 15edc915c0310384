/*
 * Runs the extractor as a user would, in a child JVM over a temporary folder, then checks its exit
 * code, console output and reducer output. Each input line holds a name, a tab and a Base64
 * payload ending in a quote. run writes in.tsv, starts the job and stores the exit code in the
 * shared field exit, which each test reads only after run returns.
 */
package metadata_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetadataExtractorTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Set by run from the child's exit status.
	 */
	private int exit;

	// Starts the job as a user does, in a child JVM, since main ends in System.exit; a core-site.xml in
	// the folder configures it.
	private String run(String input) throws Exception {
		Files.writeString(dir.getRoot().toPath().resolve("in.tsv"), input);
		// The temporary folder comes first on the classpath, so a core-site.xml written there is
		// found before any other, and the working directory makes in.tsv and out resolve inside
		// that folder.
		Process job = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				dir.getRoot() + File.pathSeparator + System.getProperty("java.class.path"), MetadataExtractor.class.getName(), "in.tsv", "out")
				.directory(dir.getRoot()).redirectErrorStream(true).start();
		// Output is read to the end before waitFor so the child never blocks on a full pipe.
		String out = new String(job.getInputStream().readAllBytes());
		exit = job.waitFor();
		return out;
	}

	@Test
	public void printsMetadataAndWritesOneLinePerRecord() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// An 8 by 8 RGB image written as JPEG gives a payload that parses as an image.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		String out = run("photo\t" + Base64.getEncoder().encodeToString(jpeg.toByteArray()) + "\"\ntext\tbm90IGFuIGltYWdl\"\n");
		assertEquals(out, 0, exit);
		assertTrue(out, out.contains("Metadata ("));
		assertTrue(out, out.contains("WTF"));
		assertEquals("1\tcoordinates\n1\tcoordinates\n", Files.readString(dir.getRoot().toPath().resolve("out/part-r-00000")));
	}

	@Test
	public void readsTheImageBackWhenTheDefaultFileSystemIsNotTheLocalWorkingDirectory() throws Exception {
		Path home = dir.newFolder("home").toPath();
		// viewfs becomes the default file system, mounting /user/<name> onto home with the local
		// root as fallback, so relative paths resolve under home.
		Files.writeString(dir.getRoot().toPath().resolve("core-site.xml"), "<configuration><property><name>fs.defaultFS</name><value>viewfs://t/</value></property>"
				+ "<property><name>fs.viewfs.mounttable.t.link./user/" + System.getProperty("user.name") + "</name><value>" + home.toUri() + "</value></property>"
				+ "<property><name>fs.viewfs.mounttable.t.linkFallback</name><value>file:///</value></property></configuration>");
		Files.writeString(home.resolve("in.tsv"), "text\tbm90IGFuIGltYWdl\"\n");
		// The working directory's in.tsv is empty, so the expected line can only come from home's
		// file.
		String out = run("");
		assertEquals(out, 0, exit);
		assertEquals("1\tcoordinates\n", Files.readString(home.resolve("out/part-r-00000")));
	}

	@Test
	public void lineWithoutTabFailsTheJob() throws Exception {
		run("no tab here\n");
		assertEquals(1, exit);
	}

	@Test
	public void recordThatCannotBeWrittenFailsTheJob() throws Exception {
		// A plain file named silkroad2 sits in the working directory while the record is written,
		// and the job must then exit with 1.
		dir.newFile("silkroad2");
		run("photo\tbm90IGFuIGltYWdl\"\n");
		assertEquals(1, exit);
	}
}
