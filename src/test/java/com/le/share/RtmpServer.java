package com.le.share;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts nginx with the RTMP module (config stubs/nginx/nginx.conf) on a free port of 127.0.0.1
 * in a temporary folder, where it records each stream as NAME.flv; close() stops it.
 */
public final class RtmpServer implements AutoCloseable {
    public final File dir;
    public final int port;
    private final Process process;

    public RtmpServer() throws Exception {
        dir = Files.createTempDirectory("rtmp").toFile();
        port = freePort();
        String conf = new String(Files.readAllBytes(Paths.get("stubs/nginx/nginx.conf")), StandardCharsets.UTF_8)
                .replace("@PORT@", String.valueOf(port)).replace("@DIR@", dir.getPath());
        Files.write(new File(dir, "nginx.conf").toPath(), conf.getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder("nginx", "-p", dir + "/", "-e", dir + "/error.log", "-c", dir + "/nginx.conf")
                .redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    public String url(String name) {
        return "rtmp://127.0.0.1:" + port + "/live/" + name;
    }

    public File recording(String name) {
        return new File(dir, name + ".flv");
    }

    /** Runs a command (ffmpeg, ffprobe) and returns its standard output; fails on a non-zero exit. */
    public static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed");
        return out;
    }

    /** "codec,frames" per stream of a recording, as ffprobe counts them. */
    public String probe(String name) throws Exception {
        return run("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_name,nb_read_frames",
                "-of", "csv=p=0", recording(name).getPath()).trim();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }
}
