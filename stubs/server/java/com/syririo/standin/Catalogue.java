/*
 * Stand-in for the app's audiorecorder service (categories, hot songs, song search, notices,
 * feedback, country) from the catalogue file, and for its song server: the song packages
 * /music/<id>.zip and the pictures /images/<name>.jpg.
 */
package com.syririo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

class Catalogue extends StandInServer.Handler {
    private static final int RATE = 44100;

    private final JsonObject catalogue;
    private final String lyrics;
    private final Properties settings;
    private final List<JsonObject> feedbacks = new ArrayList<>();
    private final Map<String, byte[]> built = new ConcurrentHashMap<>();

    Catalogue(File data, Properties settings) throws IOException {
        this.settings = settings;
        catalogue = JsonParser.parseString(Files.readString(new File(data, "catalogue.json").toPath())).getAsJsonObject();
        lyrics = Files.readString(new File(data, "lyrics.ksc").toPath());
        // a song with "copies": n is listed n times (numbered), enough songs to page an artist's list
        JsonArray songs = catalogue.getAsJsonArray("songs");
        for (JsonElement e : songs.deepCopy()) {
            JsonObject song = e.getAsJsonObject();
            for (int i = 2; song.has("copies") && i <= song.get("copies").getAsInt(); i++) {
                JsonObject copy = song.deepCopy();
                String id = song.get("id").getAsString();
                copy.addProperty("id", id + "-" + i);
                copy.addProperty("title", song.get("title").getAsString() + " " + i);
                copy.addProperty("location", song.get("location").getAsString().replace(id, id + "-" + i));
                songs.add(copy);
            }
        }
    }

    @Override
    void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        if (path.startsWith("/music/") && path.endsWith(".zip")) {
            JsonObject song = song(path.substring("/music/".length(), path.length() - ".zip".length()));
            if (song == null) {
                send(ex, 404, "text/plain", "No such song".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/zip", built.computeIfAbsent(path, k -> songPackage(song)));
            }
        } else if (path.startsWith("/images/") && path.endsWith(".jpg")) {
            send(ex, 200, "image/jpeg", built.computeIfAbsent(path, Catalogue::picture));
        } else if (path.equals("/audiorecorder/queryCountry")) {
            JsonObject reply = new JsonObject();
            reply.addProperty("country", settings.getProperty("country"));
            sendJson(ex, 200, reply);
        } else if (path.equals("/audiorecorder/querySingers")) {
            JsonObject reply = new JsonObject();
            reply.add("values", catalogue.get("categories"));
            reply.addProperty("count", catalogue.getAsJsonArray("categories").size());
            sendJson(ex, 200, reply);
        } else if (path.equals("/audiorecorder/hotSongs")) {
            sendJson(ex, 200, songSearch(s -> s.has("hot") && s.get("hot").getAsBoolean(), q));
        } else if (path.equals("/audiorecorder/records") && q.containsKey("singer")) {
            sendJson(ex, 200, songSearch(s -> s.get("artist").getAsString().equalsIgnoreCase(q.get("singer")), q));
        } else if (path.equals("/audiorecorder/records") && q.containsKey("title")) {
            String key = q.get("title").toLowerCase();
            sendJson(ex, 200, songSearch(s -> s.get("title").getAsString().toLowerCase().contains(key), q));
        } else if (path.equals("/audiorecorder/notices")) {
            int version = Integer.parseInt(q.getOrDefault("version", "0"));
            JsonArray reply = new JsonArray();
            for (JsonElement notice : catalogue.getAsJsonArray("notices")) {
                if (notice.getAsJsonObject().get("version").getAsInt() > version) {
                    reply.add(notice);
                }
            }
            sendJson(ex, 200, reply);
        } else if (path.equals("/audiorecorder/feedbacks")) {
            synchronized (feedbacks) {
                if ("POST".equals(ex.getRequestMethod())) {
                    feedbacks.add(JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject());
                }
                sendJson(ex, 200, StandInServer.GSON.toJsonTree(feedbacks));
            }
        } else {
            send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject song(String id) {
        for (JsonElement song : catalogue.getAsJsonArray("songs")) {
            if (song.getAsJsonObject().get("id").getAsString().equals(id)) {
                return song.getAsJsonObject();
            }
        }
        return null;
    }

    /** A SongSearch page of the songs that match; index counts pages from 1. */
    private JsonObject songSearch(Predicate<JsonObject> match, Map<String, String> q) {
        int number = Integer.parseInt(q.getOrDefault("number", "30"));
        int index = Math.max(1, Integer.parseInt(q.getOrDefault("index", "1")));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement song : catalogue.getAsJsonArray("songs")) {
            if (match.test(song.getAsJsonObject())) {
                found.add(song.getAsJsonObject());
            }
        }
        JsonArray page = new JsonArray();
        found.stream().skip((long) (index - 1) * number).limit(number).forEach(page::add);
        JsonObject reply = new JsonObject();
        reply.add("rstArray", page);
        reply.addProperty("totalCount", found.size());
        reply.addProperty("curCount", page.size());
        reply.addProperty("number", number);
        reply.addProperty("index", index);
        return reply;
    }

    /**
     * The song package: a zip with the settings' password holding music.wav, lyrics_ksc.zip (the
     * song's .ksc) and image-1.jpeg, XOR-scrambled with the settings' 16-byte keyword.
     */
    private byte[] songPackage(JsonObject song) {
        try {
            String id = song.get("id").getAsString();
            ByteArrayOutputStream ksc = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(ksc)) {
                zip.putNextEntry(new ZipEntry(id + ".ksc"));
                zip.write(("karaoke.songname := '" + song.get("title").getAsString() + "';\nkaraoke.singer := '"
                        + song.get("artist").getAsString() + "';\n" + lyrics).getBytes(StandardCharsets.UTF_8));
            }
            File dir = Files.createTempDirectory("standin").toFile();
            File file = new File(dir, id + ".zip");
            ZipFile zip = new ZipFile(file);
            addEntry(zip, "music.wav", melody());
            addEntry(zip, "lyrics_ksc.zip", ksc.toByteArray());
            addEntry(zip, "image-1.jpeg", picture(id));
            byte[] bytes = Files.readAllBytes(file.toPath());
            file.delete();
            dir.delete();
            byte[] keyword = settings.getProperty("package.keyword").getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] ^= keyword[i % 16];
            }
            return bytes;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void addEntry(ZipFile zip, String name, byte[] bytes) throws Exception {
        ZipParameters p = new ZipParameters();
        p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        p.setEncryptFiles(true);
        p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        p.setPassword(settings.getProperty("package.password"));
        p.setFileNameInZip(name);
        p.setSourceExternalStream(true);
        zip.addStream(new ByteArrayInputStream(bytes), p);
    }

    /**
     * 8 s of 16-bit mono PCM: a low drone, and from 3 s to 7 s one note per sung syllable of
     * lyrics.ksc (500 ms each).
     */
    static byte[] melody() {
        double[] notes = {261.63, 293.66, 329.63, 349.23, 392.00, 349.23, 329.63, 293.66};
        int samples = 8 * RATE;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double t = (double) i / RATE;
            double v = 0.1 * Math.sin(2 * Math.PI * 110 * t);
            int note = (int) ((t - 3) * 2);
            if (t >= 3 && note < notes.length) {
                v += 0.4 * Math.sin(2 * Math.PI * notes[note] * t);
            }
            wav.putShort((short) (v * Short.MAX_VALUE));
        }
        return wav.array();
    }

    /** A JPEG of one colour taken from the name. */
    static byte[] picture(String name) {
        try {
            BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
            for (int y = 0; y < 160; y++) {
                for (int x = 0; x < 160; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
