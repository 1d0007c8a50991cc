import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build helper: Maven puts no AAR on a class path, so this copies each AAR's classes.jar and libs/*.jar
 * entries into a classes folder, and its res/ folder (when it holds any file) into a folder of its own for aapt.
 * Arguments: the folder of AARs, the classes folder, the res folder (optional).
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]);
        // listFiles gives null when the folder is missing or cannot be read; then nothing is
        // unpacked and the build goes on.
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) {
            return;
        }
        for (File aar : aars) {
            // Drops a version suffix so each AAR's resources get a stable folder, e.g.
            // "appcompat-1.2.0.aar" becomes "appcompat". Names without such a suffix stay whole,
            // ".aar" included.
            String name = aar.getName().replaceAll("-[0-9][^-]*\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        // Every jar is unpacked into the same folder, so a class at the same path
                        // in two jars keeps the one copied last.
                        unzip(zip.getInputStream(e), classes);
                    } else if (args.length > 2 && n.startsWith("res/") && !e.isDirectory()) {
                        // substring(4) drops "res/", so "res/values/values.xml" lands at <res
                        // folder>/<name>/values/values.xml.
                        copy(zip.getInputStream(e), Paths.get(args[2], name, n.substring(4)));
                    }
                }
            }
        }
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Manifests and signature files of the jars are left out of the merged classes folder.
            if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) {
                // Copies only up to the end of the current entry. Files.copy leaves the stream
                // open, so getNextEntry can move on.
                copy(jar, dir.resolve(e.getName()));
            }
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
