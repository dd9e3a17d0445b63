// Small working replacement of the app's server, which can't be had (see BackendServer): the media
// it hands out, made here in code. Covers and avatars are solid-colour PNGs, music is a short
// PCM WAV tone, and videos are small valid MP4 files holding one H.264 baseline stream (an
// uncompressed I_PCM key frame followed by skipped frames), so players and extractors accept them.
// Sticker and magic-effect packages are zips of the small config the app reads and solid PNGs.
package com.calbenor.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class BackendMedia {

    private BackendMedia() {
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A width x height PNG filled with one colour (0xRRGGBB). */
    static byte[] png(int width, int height, int rgb) {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0; // filter type none
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            zipped.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        Out ihdr = new Out();
        ihdr.u32(width).u32(height).u8(8).u8(2).u8(0).u8(0).u8(0); // 8-bit RGB
        Out png = new Out();
        png.bytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(png, "IHDR", ihdr.toByteArray());
        pngChunk(png, "IDAT", zipped.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(Out out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.u32(data.length).bytes(typeBytes).bytes(data).u32((int) crc.getValue());
    }

    /**
     * A sticker package as the editor unpacks it: config.json (size and place against a 640-pixel
     * edge, one frame shown for the whole clip) and that frame, "<frame>0.png", a solid square.
     */
    static byte[] stickerZip(String frame, int rgb) {
        String config = "{\"name\":\"" + frame + "\",\"x\":320,\"y\":320,\"width\":200,\"height\":200,\"kernelFrame\":0,"
                + "\"frameArry\":[{\"index\":0}],\"timeArry\":[{\"index\":0,\"start\":0,\"end\":1}]}";
        return zip(new String[]{"config.json", frame + "0.png"},
                config.getBytes(StandardCharsets.UTF_8), png(200, 200, rgb));
    }

    /**
     * A magic-effect package as the recorder unpacks it: a folder named as the zip file (the
     * recorder looks it up by that name) holding the effects engine's falcon.json, one scene with
     * one colour lookup filter, and its table, a solid 512 x 512 PNG.
     */
    static byte[] magicZip(String folder, int rgb) {
        String effect = "{\"head\":{},\"body\":{\"scenes\":[{\"elements\":[{\"type\":\"lookup\",\"src\":\"lookup.png\"}]}]}}";
        return zip(new String[]{folder + "/falcon.json", folder + "/lookup.png"},
                effect.getBytes(StandardCharsets.UTF_8), png(512, 512, rgb));
    }

    private static byte[] zip(String[] names, byte[]... files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(files[i]);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A mono 8 kHz 8-bit PCM WAV holding a tone of the given frequency. */
    static byte[] wav(int seconds, double frequency) {
        int rate = 8000;
        int samples = rate * seconds;
        Out out = new Out();
        out.ascii("RIFF").le32(36 + samples).ascii("WAVE");
        out.ascii("fmt ").le32(16).le16(1).le16(1).le32(rate).le32(rate).le16(1).le16(8);
        out.ascii("data").le32(samples);
        for (int i = 0; i < samples; i++) {
            out.u8(128 + (int) (60 * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return out.toByteArray();
    }

    /** An MP4 of the given size and length in seconds, at 10 frames a second, in one colour (0xRRGGBB). */
    static byte[] mp4(int width, int height, int seconds, int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        int y = 16 + (66 * r + 129 * g + 25 * b + 128) / 256;
        int cb = 128 + (-38 * r - 74 * g + 112 * b + 128) / 256;
        int cr = 128 + (112 * r - 94 * g - 18 * b + 128) / 256;
        return mp4(width, height, seconds * 10, 10, y, cb, cr);
    }

    /**
     * An MP4 of the given size (multiples of 16) and length, one colour throughout (Y, Cb, Cr).
     * The first sample is an IDR picture of I_PCM macroblocks; each later one is a P picture whose
     * macroblocks are all skipped, so it repeats the first.
     */
    static byte[] mp4(int width, int height, int frames, int fps, int luma, int cb, int cr) {
        int mbs = (width / 16) * (height / 16);
        byte[] sps = sps(width, height);
        byte[] pps = pps();
        byte[][] samples = new byte[frames][];
        for (int f = 0; f < frames; f++) {
            byte[] nal = f == 0 ? idrSlice(mbs, luma, cb, cr) : skipSlice(mbs, f);
            samples[f] = new Out().u32(nal.length).bytes(nal).toByteArray();
        }
        int timescale = 1000;
        int delta = timescale / fps;
        byte[] ftyp = box("ftyp", new Out().ascii("isom").u32(512).ascii("isom").ascii("iso2").ascii("avc1").ascii("mp41").toByteArray());
        // moov comes first so that players can start before the whole file is read; the chunk
        // offset in it depends on its own size, which the offset's value does not change.
        byte[] moov = moov(width, height, frames, timescale, delta, sps, pps, samples, 0);
        int dataOffset = ftyp.length + moov.length + 8;
        moov = moov(width, height, frames, timescale, delta, sps, pps, samples, dataOffset);
        Out mdat = new Out();
        for (byte[] s : samples) {
            mdat.bytes(s);
        }
        return new Out().bytes(ftyp).bytes(moov).bytes(box("mdat", mdat.toByteArray())).toByteArray();
    }

    private static byte[] moov(int width, int height, int frames, int timescale, int delta, byte[] sps, byte[] pps,
                               byte[][] samples, int dataOffset) {
        int duration = frames * delta;
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        Out mvhd = new Out().u32(0).u32(0).u32(0).u32(timescale).u32(duration).u32(0x10000).u16(0x100).zeros(10);
        for (int m : matrix) {
            mvhd.u32(m);
        }
        mvhd.zeros(24).u32(2);

        Out tkhd = new Out().u32(3).u32(0).u32(0).u32(1).u32(0).u32(duration).zeros(8).u16(0).u16(0).u16(0).u16(0);
        for (int m : matrix) {
            tkhd.u32(m);
        }
        tkhd.u32(width << 16).u32(height << 16);

        byte[] mdhd = new Out().u32(0).u32(0).u32(0).u32(timescale).u32(duration).u16(0x55c4).u16(0).toByteArray();
        byte[] hdlr = new Out().u32(0).u32(0).ascii("vide").zeros(12).ascii("VideoHandler").u8(0).toByteArray();
        byte[] vmhd = new Out().u32(1).zeros(8).toByteArray();
        byte[] dref = new Out().u32(0).u32(1).bytes(box("url ", new Out().u32(1).toByteArray())).toByteArray();

        byte[] avcC = new Out().u8(1).u8(sps[1]).u8(sps[2]).u8(sps[3]).u8(0xff).u8(0xe1)
                .u16(sps.length).bytes(sps).u8(1).u16(pps.length).bytes(pps).toByteArray();
        Out avc1 = new Out().zeros(6).u16(1).zeros(16).u16(width).u16(height).u32(0x480000).u32(0x480000)
                .u32(0).u16(1).zeros(32).u16(0x18).u16(0xffff).bytes(box("avcC", avcC));
        byte[] stsd = new Out().u32(0).u32(1).bytes(box("avc1", avc1.toByteArray())).toByteArray();
        byte[] stts = new Out().u32(0).u32(1).u32(frames).u32(delta).toByteArray();
        byte[] stss = new Out().u32(0).u32(1).u32(1).toByteArray();
        byte[] stsc = new Out().u32(0).u32(1).u32(1).u32(frames).u32(1).toByteArray();
        Out stsz = new Out().u32(0).u32(0).u32(frames);
        for (byte[] s : samples) {
            stsz.u32(s.length);
        }
        byte[] stco = new Out().u32(0).u32(1).u32(dataOffset).toByteArray();
        byte[] stbl = concat(box("stsd", stsd), box("stts", stts), box("stss", stss), box("stsc", stsc),
                box("stsz", stsz.toByteArray()), box("stco", stco));
        byte[] minf = concat(box("vmhd", vmhd), box("dinf", box("dref", dref)), box("stbl", stbl));
        byte[] mdia = concat(box("mdhd", mdhd), box("hdlr", hdlr), box("minf", minf));
        byte[] trak = concat(box("tkhd", tkhd.toByteArray()), box("mdia", mdia));
        return box("moov", concat(box("mvhd", mvhd.toByteArray()), box("trak", trak)));
    }

    private static byte[] sps(int width, int height) {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0xc0).u(8, 30); // baseline, constrained, level 3.0
        b.ue(0);                           // seq_parameter_set_id
        b.ue(0);                           // log2_max_frame_num_minus4: frame_num has 4 bits
        b.ue(2);                           // pic_order_cnt_type 2: order follows frame_num
        b.ue(1);                           // max_num_ref_frames
        b.u(1, 0);                         // gaps_in_frame_num_value_allowed_flag
        b.ue(width / 16 - 1).ue(height / 16 - 1);
        b.u(1, 1).u(1, 1).u(1, 0).u(1, 0); // frame_mbs_only, direct_8x8_inference, no cropping, no VUI
        return nal(0x67, b.trailing());
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0);                     // pic and seq parameter set ids
        b.u(1, 0).u(1, 0);                 // CAVLC, no bottom field order
        b.ue(0).ue(0).ue(0);               // one slice group, one reference in each list
        b.u(1, 0).u(2, 0);                 // no weighted prediction
        b.se(0).se(0).se(0);               // qp, qs, chroma qp offset
        b.u(1, 1).u(1, 0).u(1, 0);         // deblocking control present, no constrained intra, no redundant pictures
        return nal(0x68, b.trailing());
    }

    private static byte[] idrSlice(int mbs, int luma, int cb, int cr) {
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0);               // first_mb, slice_type I (all), pps id
        b.u(4, 0).ue(0);                   // frame_num, idr_pic_id
        b.u(1, 0).u(1, 0);                 // dec_ref_pic_marking: keep prior pictures, not long-term
        b.se(0).ue(1);                     // slice_qp_delta, deblocking off
        for (int i = 0; i < mbs; i++) {
            b.ue(25);                      // mb_type I_PCM
            b.align();
            for (int s = 0; s < 256; s++) {
                b.u(8, luma);
            }
            for (int s = 0; s < 64; s++) {
                b.u(8, cb);
            }
            for (int s = 0; s < 64; s++) {
                b.u(8, cr);
            }
        }
        return nal(0x65, b.trailing());
    }

    private static byte[] skipSlice(int mbs, int frameNum) {
        Bits b = new Bits();
        b.ue(0).ue(5).ue(0);               // first_mb, slice_type P (all), pps id
        b.u(4, frameNum % 16);
        b.u(1, 0).u(1, 0).u(1, 0);         // no ref count override, no list modification, sliding window
        b.se(0).ue(1);                     // slice_qp_delta, deblocking off
        b.ue(mbs);                         // mb_skip_run over the whole picture
        return nal(0x41, b.trailing());
    }

    /** NAL header byte plus the payload with start-code emulation prevention. */
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        int zeros = 0;
        for (byte v : rbsp) {
            if (zeros >= 2 && (v & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static byte[] box(String type, byte[] payload) {
        return new Out().u32(payload.length + 8).ascii(type).bytes(payload).toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        Out out = new Out();
        for (byte[] p : parts) {
            out.bytes(p);
        }
        return out.toByteArray();
    }

    /** Big-endian writer (little-endian where named). */
    private static final class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Out u32(int v) {
            return u16(v >>> 16).u16(v);
        }

        Out le16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out le32(int v) {
            return le16(v).le16(v >>> 16);
        }

        Out zeros(int n) {
            return bytes(new byte[n]);
        }

        Out ascii(String s) {
            return bytes(s.getBytes(StandardCharsets.US_ASCII));
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    /** Bit writer for H.264 syntax elements. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int v = value + 1;
            int len = 32 - Integer.numberOfLeadingZeros(v);
            return u(len - 1, 0).u(len, v);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (count != 0) {
                u(1, 0);
            }
            return this;
        }

        byte[] trailing() {
            u(1, 1);
            align();
            return out.toByteArray();
        }
    }
}
