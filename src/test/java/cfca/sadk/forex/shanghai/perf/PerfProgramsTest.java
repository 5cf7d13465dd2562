/*
 * Runs SM3PerfTest and SM4PerfTest as separate java processes with fixed arguments and checks
 * their printed report. run starts the program with this JVM's java binary and class path,
 * collects stdout and stderr in one temp file, and returns the file's text once the process ends
 * within 60 seconds. assertCounts then requires a report line with nonzero counts, a final
 * "Finished", and no "Exception" anywhere.
 */
package cfca.sadk.forex.shanghai.perf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Runs each program's main in a child JVM, since its worker threads never end.
 * */
class PerfProgramsTest {

	/**
	 * Captures the first number inside the parentheses after AVG-TPS and after ALL-TPS; for
	 * "AVG-TPS=50(1500,30), ALL-TPS=100(3000," the groups are 1500 and 3000.
	 */
	private static final Pattern report = Pattern.compile("AVG-TPS=\\d+\\((\\d+),\\d+\\), ALL-TPS=\\d+\\((\\d+),");

	@Test
	void sm3PerfTestHashesBothForms() throws Exception {
		assertCounts(run(SM3PerfTest.class, "2", "1", "256", "3", "5000"));
	}

	@Test
	void sm4PerfTestEncryptsAndDecrypts() throws Exception {
		assertCounts(run(SM4PerfTest.class, "2", "1", "256", "15", "5000"));
	}

	private static void assertCounts(String output) {
		Matcher matcher = report.matcher(output);
		assertTrue(matcher.find(), output);
		// Both captured counts must be positive, so some operations were actually done.
		assertTrue(Long.parseLong(matcher.group(1)) > 0 && Long.parseLong(matcher.group(2)) > 0, output);
		assertTrue(output.trim().endsWith("Finished"), output);
		assertFalse(output.contains("Exception"), output);
	}

	private static String run(Class<?> program, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), program.getName()));
		command.addAll(Arrays.asList(args));
		File output = File.createTempFile("perf", ".log");
		output.deleteOnExit();
		// Because the error stream is merged into the same file, stack traces reach the
		// "Exception" check.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		// waitFor returns false on timeout, which fails the test before any output is read.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "program did not end");
		return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
	}
}
