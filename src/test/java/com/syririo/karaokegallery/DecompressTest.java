/*
 * Builds a song package the way Decompress expects one: a password zip whose every byte is then
 * XORed with a 16-byte keyword. The tests check that Decompress undoes both layers and restores
 * both entries exactly. With a wrong keyword the output folder must exist but hold no music. In
 * neither case may a file named after the package plus ".out" remain.
 */
package com.syririo.karaokegallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Decompress on a song package: a password zip XOR-scrambled with a 16-byte keyword. */
public class DecompressTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String PASSWORD = "test-password", KEYWORD = "0123456789abcdef";
    /**
     * wav is filled inside scrambledPackage, so the assertions compare against the same bytes that
     * were zipped.
     */
    private final byte[] wav = new byte[5000], ksc = "karaoke.offset := 0;\n".getBytes(StandardCharsets.UTF_8);

    private File scrambledPackage() throws Exception {
        // i * 7 cut to a byte gives a varied, repeating pattern, so any misplaced byte shows.
        for (int i = 0; i < wav.length; i++) wav[i] = (byte) (i * 7);
        File zip = new File(tmp.getRoot(), "101.zip");
        ZipFile z = new ZipFile(zip);
        for (String name : new String[] {"music.wav", "lyrics_ksc.zip"}) {
            File f = tmp.newFile(name);
            Files.write(f.toPath(), name.startsWith("music") ? wav : ksc);
            ZipParameters p = new ZipParameters();
            p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            p.setEncryptFiles(true);
            // Each entry is deflated and then encrypted with the zip standard method under
            // PASSWORD.
            p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            p.setPassword(PASSWORD);
            z.addFile(f, p);
        }
        byte[] b = Files.readAllBytes(zip.toPath()), key = KEYWORD.getBytes(StandardCharsets.US_ASCII);
        // The keyword repeats every 16 bytes; XORing again with the same key restores the zip.
        for (int i = 0; i < b.length; i++) b[i] ^= key[i % 16];
        Files.write(zip.toPath(), b);
        return zip;
    }

    @Test
    public void unscramblesAndUnzipsWithPassword() throws Exception {
        File pkg = scrambledPackage(), out = new File(tmp.getRoot(), "unzip");
        new Decompress(pkg.getPath(), out.getPath(), PASSWORD, KEYWORD).unzip();
        assertArrayEquals(wav, Files.readAllBytes(new File(out, "music.wav").toPath()));
        assertArrayEquals(ksc, Files.readAllBytes(new File(out, "lyrics_ksc.zip").toPath()));
        // No leftover file named after the package plus ".out" may exist after unzip.
        assertFalse(new File(pkg.getPath() + ".out").exists());
    }

    @Test
    public void wrongKeywordExtractsNothing() throws Exception {
        File pkg = scrambledPackage(), out = new File(tmp.getRoot(), "unzip");
        // The keyword is reversed, so the XOR yields bytes that are not a valid zip.
        new Decompress(pkg.getPath(), out.getPath(), PASSWORD, "fedcba9876543210").unzip();
        // The output folder is created even when extraction fails.
        assertTrue(out.isDirectory());
        assertFalse(new File(out, "music.wav").exists());
        assertFalse(new File(pkg.getPath() + ".out").exists());
    }
}
