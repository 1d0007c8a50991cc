package com.gallavio.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A file or directory of the file system, given by its full path.
 */
public class FileAdapter {

    /**
     * Not final, because a successful rename points the adapter at its new path.
     */
    private File file;

    public FileAdapter(String path) {
        this.file = new File(path);
    }

    public static char getFileSeparator() {
        return File.separatorChar;
    }

    public boolean exists() throws IOException {
        return file.exists();
    }

    public boolean isDirectory() throws IOException {
        return file.isDirectory();
    }

    /**
     * The size of the file in bytes.
     *
     * @throws IOException if the file does not exist
     */
    public long getSize() throws IOException {
        // File.length returns 0 for a missing file. This check is what tells a missing file from
        // an empty one.
        if (!file.exists()) {
            throw new IOException("File not found: " + file.getPath());
        }
        return file.length();
    }

    /**
     * @throws IOException if the file or directory cannot be deleted (missing, or a non empty
     * directory)
     */
    public void delete() throws IOException {
        // File.delete reports failure by returning false, so the result is turned into an
        // exception.
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file.getPath());
        }
    }

    /**
     * Nothing is held open by the adapter itself; the streams it opens are closed by their users.
     */
    public void close() throws IOException {
    }

    /**
     * Makes this directory; its parent must exist.
     */
    public void mkdir() throws IOException {
        if (!file.mkdir()) {
            throw new IOException("Cannot create directory " + file.getPath());
        }
    }

    /**
     * Makes this directory with the missing parents; false if it could not be made.
     */
    public boolean mkdirs() throws IOException {
        // File.mkdirs is false also when the directory already exists. makeDirectory counts that
        // case as success.
        return file.mkdirs();
    }

    /**
     * Makes this directory with the missing parents; true if it exists afterwards.
     */
    public boolean makeDirectory() throws IOException {
        // The isDirectory check turns "already there" into true. It is still false if the path
        // names a plain file.
        return file.mkdirs() || file.isDirectory();
    }

    /**
     * Lists the names of the files of this directory, and of its subdirectories when
     * includeSubdirs is true.
     */
    public Enumeration list(boolean includeSubdirs) throws IOException {
        File[] children = file.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (children == null) {
            throw new IOException("Cannot list " + file.getPath());
        }
        Vector<String> names = new Vector<String>();
        for (File child : children) {
            // Only direct children are listed. includeSubdirs adds the names of subdirectories,
            // not their contents.
            if (includeSubdirs || !child.isDirectory()) {
                names.addElement(child.getName());
            }
        }
        return names.elements();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(false);
    }

    public OutputStream openOutputStream(boolean append) throws IOException {
        // Without append, an existing file is truncated. The parent directory must already exist.
        return new FileOutputStream(file, append);
    }

    /**
     * Moves the file to the given full path, replacing a file there. Afterwards the adapter
     * names the new path.
     *
     * @return false if the file could not be moved
     */
    public boolean rename(String newFullPath) throws IOException {
        File target = new File(newFullPath);
        // File.renameTo can fail across file systems; belongToSameStorage tells whether a move can
        // work. On failure the adapter keeps its old path.
        if (file.renameTo(target)) {
            file = target;
            return true;
        }
        return false;
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    /**
     * The path as a directory path, ending with the separator.
     */
    public String getDirectoryPath() {
        String path = file.getPath();
        // Example: "/sdcard/dir" becomes "/sdcard/dir/", while "/sdcard/dir/" is returned as is.
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
