package com.ixtenix.promo.news.creative.image;

import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The file one creative image is cached in.
 */
public class PromoCreativeImageCache {
    private final String url;
    private final File file;

    public PromoCreativeImageCache(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCached() {
        return file.isFile();
    }

    /** The cached file's path, or null while nothing is cached. */
    public String getFilePath() {
        return isCached() ? file.getAbsolutePath() : null;
    }

    public byte[] getData() {
        if (!isCached()) {
            return null;
        }
        try {
            return Util.readAll(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    /** Written to a temporary file first, so a cut-off write never counts as cached. */
    public synchronized void store(byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot store " + file);
        }
    }
}
