/*
 * Presents a plain file system in which a file may instead be stored as a block directory of
 * segments beside its name. Each operation first maps the path through blockPath and prefers the
 * block directory when it exists, falling back to the plain path otherwise. Reads of block
 * directories go through SegmentedInputStream and writes through SplitOutputStream, both given the
 * backing store and the snapshot time. Paths ending in '/' make blockPath throw
 * IllegalArgumentException, which most methods catch so that directories go straight to the
 * backing store.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class BlockStore extends FileSystem {
    private final PlainFileSystem backing;
    private final long snapshotTime;

    BlockStore(PlainFileSystem backing, long snapshotTime) {
        super(backing.getName());
        this.backing = backing;
        this.snapshotTime = snapshotTime;
    }

    /**
     * True when either the block directory or the plain entry exists; for a path ending in '/'
     * only the plain entry is checked.
     */
    public final boolean exists2(String path) {
        try {
            String blocks = blockPath(path);
            return this.backing.exists2(blocks) || this.backing.exists2(path);
        } catch (IllegalArgumentException e) {
            return this.backing.exists2(path);
        }
    }

    public final void listEntries(String path, String filter, boolean recursive, Vector files, Vector blockFiles) throws IOException {
        if(files == null) {
            files = new Vector();
        }

        if(blockFiles == null) {
            blockFiles = new Vector();
        }

        // The backing listing fills both vectors; block directories then show up in files under
        // their "_BLOCKS_" name.
        this.backing.listEntries(path, filter, recursive, files, blockFiles);

        for(int i = 0; i < files.size(); ++i) {
            String name;
            // Moves each block directory into blockFiles as the file name it stands for, e.g.
            // "_BLOCKS_x.bin/" becomes "x.bin" after dropping the prefix and the trailing '/'. The
            // index is stepped back after removal so the element shifted into slot i is still
            // checked.
            if((name = files.elementAt(i).toString()).startsWith("_BLOCKS_")) {
                blockFiles.addElement(name.substring("_BLOCKS_".length(), name.length() - 1));
                files.removeElementAt(i);
                --i;
            }
        }

    }

    public final boolean isDirectory2(String path) throws IOException {
        try {
            String blocks = blockPath(path);
            // An existing block directory stands for a file, so it is reported as not being a
            // directory even though the backing store holds a directory there.
            if(this.backing.exists2(blocks)) {
                return false;
            }
        } catch (IllegalArgumentException e) {
        }

        return this.backing.isDirectory2(path);
    }

    protected final long fileLength(String path) throws IOException {
        if(this.backing.exists2(path)) {
            return this.backing.getTotalSize(path);
        } else {
            // A path ending in '/' that is not a plain entry reaches here and the
            // IllegalArgumentException from blockPath propagates.
            String blocks = blockPath(path);
            return this.backing.getTotalSize(blocks);
        }
    }

    // maps "dir/name" to the block directory "dir/_BLOCKS_name/"
    private static String blockPath(String path) {
        int nameStart;
        // nameStart equal to the length means the path ends in '/', so there is no file name to
        // map. Example: "maps/x.bin" gives "maps/_BLOCKS_x.bin/", and "x" gives "_BLOCKS_x/".
        if((nameStart = path.lastIndexOf('/') + 1) == path.length()) {
            throw new IllegalArgumentException("");
        } else {
            String parent = nameStart > 0?path.substring(0, nameStart):"";
            String name = path.substring(nameStart);
            return parent + "_BLOCKS_" + name + '/';
        }
    }

    public final InputStream openInput(String path) throws IOException {
        try {
            String blocks = blockPath(path);
            if(this.backing.exists2(blocks)) {
                return new SegmentedInputStream(this.backing, blocks, this.snapshotTime);
            }
        } catch (IllegalArgumentException e) {
        }

        return this.backing.openInput(path);
    }

    public final OutputStream openOutput(String path) throws IOException {
        try {
            String blocks = blockPath(path);
            // Any previous block directory is deleted and recreated, so a write replaces the old
            // segments instead of mixing with them.
            if(this.backing.exists2(blocks)) {
                this.backing.deleteFile(blocks);
            }

            this.backing.makeDirs(blocks);
            return new SplitOutputStream(this.backing, blocks, this.snapshotTime);
        } catch (IllegalArgumentException e) {
            return this.backing.openOutput(path);
        }
    }

    public final OutputStream openAppendOutput(String path) throws IOException {
        // Unlike openOutput, a path ending in '/' is not caught here and throws
        // IllegalArgumentException.
        String blocks = blockPath(path);
        return new SplitOutputStream(this.backing, blocks, this.snapshotTime, true);
    }

    public final long deleteTree(String path) throws IOException {
        try {
            String blocks = blockPath(path);
            if(this.backing.exists2(blocks)) {
                // The size is read before deletion so the caller learns how many bytes were freed
                // by removing the block directory.
                long size = this.backing.getTotalSize(blocks);
                this.backing.deleteFile(blocks);
                return size;
            }
        } catch (IllegalArgumentException e) {
        }

        return this.backing.deleteTree(path);
    }

    public final String getName() {
        return this.backing.getName();
    }

    public final void deleteFile(String path) throws IOException {
        try {
            String blocks = blockPath(path);
            if(this.backing.exists2(blocks)) {
                this.backing.deleteFile(blocks);
                return;
            }
        } catch (IllegalArgumentException e) {
        }

        this.backing.deleteFile(path);
    }
}
