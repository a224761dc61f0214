// Build step run by the pom at generate-sources: unpacks the AAR dependencies (Maven cannot put
// an AAR on a class path), copies their classes into the output folders and runs Debian's aapt
// once over the app's and the libraries' resources, which writes every R class and the resources
// apk that Robolectric reads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class AndroidPrep {
	public static void main(String[] args) throws Exception {
		// args[0] is the project base folder, args[1] the build output folder and args[2] the
		// framework resource file that aapt links against through -I.
		Path base = Paths.get(args[0]), target = Paths.get(args[1]);
		String frameworkRes = args[2];
		Path android = target.resolve("android"), unpacked = android.resolve("aars");
		List<String> compile = readList(android.resolve("aars-compile.txt"));
		// Copied because readList can return a fixed-size list, which would reject removeAll.
		// After this step, an AAR listed in both files is handled once, as a compile dependency.
		List<String> test = new ArrayList<>(readList(android.resolve("aars-test.txt")));
		test.removeAll(compile);
		List<Path> resDirs = new ArrayList<>();
		// The components package's views read their own R (com.cyderel.spirefit.components.R).
		List<String> packages = new ArrayList<>(List.of("com.cyderel.spirefit.components"));
		for (String aar : concat(compile, test)) {
			Path dir = unpacked.resolve(folderName(Paths.get(aar)));
			// Test-only AARs unpack into test-classes, so their classes stay out of the main
			// output.
			Path classesOut = target.resolve(compile.contains(aar) ? "classes" : "test-classes");
			// The stamp is named after the output folder, such as .done-classes. It is created
			// only after every unzip succeeds, so a run that fails partway unpacks that AAR again
			// next time.
			Path stamp = dir.resolve(".done-" + classesOut.getFileName());
			if (!Files.exists(stamp)) {
				unzip(Paths.get(aar), dir);
				if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classesOut);
				Path libs = dir.resolve("libs");
				if (Files.isDirectory(libs)) try (DirectoryStream<Path> jars = Files.newDirectoryStream(libs, "*.jar")) {
					for (Path jar : jars) unzip(jar, classesOut);
				}
				Files.createFile(stamp);
			}
			// Only compile AARs give aapt resource folders and R packages.
			if (!compile.contains(aar)) continue;
			if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
			Path rTxt = dir.resolve("R.txt");
			// A library whose R.txt is missing or empty declares no resources, so no R class is
			// generated under its package.
			if (Files.exists(rTxt) && Files.size(rTxt) > 0) packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
		}
		// -m puts R.java in package folders under -J. -F writes the resources apk.
		// --auto-add-overlay lets later -S folders add resources that the first one lacks. The
		// app's own res comes first, so it takes precedence over the libraries.
		List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
				"-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
				"-J", target.resolve("generated-sources/r").toString(),
				"-F", android.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
		for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
		if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
		// --extra-packages writes the same R class again into each listed package, joined with
		// colons.
		if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
		Files.createDirectories(target.resolve("generated-sources/r"));
		// inheritIO sends aapt's messages to the build log, and a non-zero exit stops the build.
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
		// The first commit holds com.cyderel.spirefit.Manifest itself; aapt's copy would clash.
		Files.deleteIfExists(target.resolve("generated-sources/r/com/cyderel/spirefit/Manifest.java"));
	}

	static List<String> concat(List<String> a, List<String> b) {
		List<String> all = new ArrayList<>(a);
		all.addAll(b);
		return all;
	}

	static List<String> readList(Path file) throws IOException {
		// The file holds one line of paths separated by the platform path separator, which is ':'
		// on Unix. A missing or blank file gives an empty list.
		String text = Files.exists(file) ? Files.readString(file).trim() : "";
		return text.isEmpty() ? List.of() : Arrays.asList(text.split(File.pathSeparator));
	}

	// <repo>/group/path/artifact/version/artifact-version.aar -> group.path_artifact
	static String folderName(Path aar) {
		// Walks up from the artifact folder to a folder named repository, or to the root, and
		// drops the version. For example, repository/a/b/lib/v/lib-v.aar gives a.b_lib.
		Path version = aar.getParent(), artifact = version.getParent();
		List<String> group = new ArrayList<>();
		for (Path g = artifact.getParent(); g != null && !g.getFileName().toString().equals("repository"); g = g.getParent())
			group.add(0, g.getFileName().toString());
		return String.join(".", group) + "_" + artifact.getFileName();
	}

	static String manifestPackage(Path manifest) throws IOException {
		String text = Files.readString(manifest);
		// Adds 9, the length of package=", so that i points at the value. The value ends at the
		// next quote, so package="x.y" gives x.y.
		int i = text.indexOf("package=\"") + 9;
		return text.substring(i, text.indexOf('"', i));
	}

	static void unzip(Path zip, Path out) throws IOException {
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				// Entries whose normalized path falls outside out, such as ../x, are skipped.
				Path dest = out.resolve(e.getName()).normalize();
				if (!dest.startsWith(out)) continue;
				if (e.isDirectory()) { Files.createDirectories(dest); continue; }
				Files.createDirectories(dest.getParent());
				// Copies only the current entry from the stream. REPLACE_EXISTING lets reruns, and
				// later jars with the same class files, overwrite earlier copies.
				Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
