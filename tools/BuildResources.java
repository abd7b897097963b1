/*
 * Build step run by maven-antrun-plugin in generate-sources:
 *   java tools/BuildResources.java BASEDIR AAR...
 * Unpacks each AAR's classes into target/classes, compiles every AAR's res and src/main/res with
 * Debian's aapt2, links them against framework-res.apk with the ids of the hand-written R.java
 * pinned (--stable-ids), writes the libraries' R classes to target/generated-sources/r and the
 * Robolectric test config that points at the linked resources.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BuildResources {
    /**
     * Passed to aapt2 link as -I, so the framework's resources can be referenced but are not
     * linked into the output.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Used as the package prefix in every stable-id line and as the custom package in the test
     * config, while the generated R classes take the library packages instead.
     */
    static final String APP_PACKAGE = "com.normebex.app";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path work = target.resolve("aar");
        Path classes = target.resolve("classes");
        Files.createDirectories(classes);
        Files.createDirectories(work);

        List<String> links = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Arguments after the base directory are AAR paths; "appcompat.aar" unpacks to
        // target/aar/appcompat and compiles to target/aar/appcompat.zip.
        for (int i = 1; i < args.length; i++) {
            Path aar = Path.of(args[i]);
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = work.resolve(name);
            unzip(aar, dir);
            // Each AAR's jars go into the shared classes directory, so a same-named class from a
            // later jar replaces an earlier one.
            for (Path jar : jars(dir)) {
                unzip(jar, classes);
            }
            Path res = dir.resolve("res");
            // Only res trees holding at least one regular file are compiled and queued for
            // linking.
            if (Files.isDirectory(res) && !isEmpty(res)) {
                Path zip = work.resolve(name + ".zip");
                run("aapt2", "compile", "--dir", res.toString(), "-o", zip.toString());
                links.add(zip.toString());
            }
            Path rtxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt add their manifest package, so at least one such
            // AAR is required or packages.get(0) below throws.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }

        Path appZip = work.resolve("app.zip");
        // The app's compiled resources are appended after every library's, so they come last in
        // the -R order.
        run("aapt2", "compile", "--dir", base.resolve("src/main/res").toString(), "-o", appZip.toString());
        links.add(appZip.toString());

        Path ids = work.resolve("stable-ids.txt");
        Files.writeString(ids, stableIds(base.resolve("src/main/java/com/normebex/app/R.java")));

        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // The first library package names the generated R class and the rest follow as
        // colon-joined extra packages: [a, b, c] gives --custom-package a --extra-packages b:c.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "--auto-add-overlay",
                "-I", FRAMEWORK, "--manifest", manifest.toString(), "--stable-ids", ids.toString(),
                "-A", base.resolve("src/main/assets").toString(),
                "-o", apk.toString(), "--java", target.resolve("generated-sources/r").toString(),
                "--custom-package", packages.get(0)));
        if (packages.size() > 1) {
            link.add("--extra-packages");
            link.add(String.join(":", packages.subList(1, packages.size())));
        }
        for (String zip : links) {
            link.add("-R");
            link.add(zip);
        }
        run(link.toArray(new String[0]));

        // This properties file lands under test-classes and points at the merged manifest and at
        // the resources.ap_ written by the link step.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** One "package:type/name = 0x..." line for each field of R.java, so R.java stays the source of the ids. */
    static String stableIds(Path rJava) throws IOException {
        StringBuilder out = new StringBuilder();
        // Stays null until the first nested class line, so a field matched before one would be
        // written with type "null".
        String type = null;
        Pattern cls = Pattern.compile("static final class (\\w+)");
        Pattern field = Pattern.compile("public static int (\\w+) = (\\d+);");
        for (String line : Files.readAllLines(rJava)) {
            Matcher m = cls.matcher(line);
            // The class and field patterns are both tried on every line, and a field takes the
            // most recent class name as its resource type.
            if (m.find()) type = m.group(1);
            m = field.matcher(line);
            if (m.find()) {
                // The decimal id is parsed as an int and printed in hex: "public static int title
                // = 2130771968;" inside class string gives "com.normebex.app:string/title =
                // 0x7f010000".
                out.append(APP_PACKAGE).append(':').append(type).append('/').append(m.group(1))
                        .append(" = 0x").append(Integer.toHexString(Integer.parseInt(m.group(2)))).append('\n');
            }
        }
        return out.toString();
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." attribute found anywhere in the raw manifest text.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IOException("no package in " + manifest);
        return m.group(1);
    }

    static List<Path> jars(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (var list = Files.list(libs)) {
                // Jars under libs follow classes.jar in whatever order Files.list returns them.
                list.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    static boolean isEmpty(Path dir) throws IOException {
        try (var walk = Files.walk(dir)) {
            // True when the tree has no regular file, even if it contains empty subdirectories.
            return walk.noneMatch(Files::isRegularFile);
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                Path out = dir.resolve(entry.getName()).normalize();
                // Entries whose normalized path would escape the target directory are skipped, as
                // are directory entries and everything under META-INF.
                if (!out.startsWith(dir) || entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                Files.createDirectories(out.getParent());
                try (InputStream in = file.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void run(String... command) throws IOException, InterruptedException {
        // The tool's output goes straight to the build log, and a nonzero exit stops the build
        // with the full command line.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", command));
        }
    }
}
