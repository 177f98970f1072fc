/*
 * Turns 3GP bytes into a standalone AMR file: it reads the ftyp box, then the header of the box
 * after it, and copies that box's payload behind the AMR magic header. Every box constructor
 * consumes its bytes from the shared stream, so boxes must be built in file order.
 */
package de.ixvavan.soundeditorlite;

import java.io.ByteArrayInputStream;

public class ExtractingAMR {

    /**
     * AMR file header, written in front of the raw AMR frames.
     */
    private static byte[] AMR_MAGIC_HEADER = { '#', '!', 'A', 'M', 'R', '\n' };

    /**
     * Combines two big-endian 16-bit reads, so bytes 00 00 03 F0 give 1008.
     */
    public long readUint32(ByteArrayInputStream bis) {
        long result = 0;
        result <<= 16;
        result += readUInt16(bis);
        result <<= 16;
        result += readUInt16(bis);
        return result;
    }

    /**
     * Reads two bytes high byte first, so 0x01 then 0x02 give 258.
     */
    public int readUInt16(ByteArrayInputStream bis) {
        int result = 0;
        result <<= 8;
        result += bis.read();
        result <<= 8;
        result += bis.read();
        return result;
    }

    public byte[] convert3gpDataToAmr(byte[] data) {
        byte[] amrData = null;
        if (data == null)
            return amrData;
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        // Skip the ftyp box
        new FileTypeBox(bis);
        // Expects the media data box right after ftyp; only its 8-byte header is read, which
        // leaves the stream at the start of the payload.
        MediaDataBox mdatHeader = new MediaDataBox(bis);
        // A box size of 1008 leaves 1000 payload bytes and a 1006-byte result.
        int rawAmrDataLength = mdatHeader.getDataLength();
        int fullAmrDataLength = AMR_MAGIC_HEADER.length + rawAmrDataLength;
        amrData = new byte[fullAmrDataLength];
        System.arraycopy(AMR_MAGIC_HEADER, 0, amrData, 0, AMR_MAGIC_HEADER.length);
        bis.read(amrData, AMR_MAGIC_HEADER.length, rawAmrDataLength);
        return amrData;
    }

    class Box {
        protected long size;

        protected long type;

        protected long boxSize = 0;

        public Box(ByteArrayInputStream bis) {

            size = readUint32(bis);
            boxSize += 4;
            type = readUint32(bis);
            boxSize += 4;
        }

    }

    class FileTypeBox extends Box {
        private char[] HEADER_TYPE = { 'f', 't', 'y', 'p' };

        protected long brand;

        protected long minorVersion;

        protected long[] compatibleBrands;

        public FileTypeBox(ByteArrayInputStream bis) {
            super(bis);
            brand = readUint32(bis);
            boxSize += 4;
            minorVersion = readUint32(bis);
            boxSize += 4;
            // After the 16 header bytes, the rest of the box is compatible brands of four bytes
            // each, so a size of 24 gives two and the whole box is consumed.
            int remainSize = (int) (size - boxSize);
            if (remainSize > 0) {
                compatibleBrands = new long[remainSize / 4];
                for (int i = 0; i < compatibleBrands.length; i++) {
                    compatibleBrands[i] = readUint32(bis);
                }
            }

        }
    }

    class MediaDataBox extends Box {
        private char[] HEADER_TYPE = { 'm', 'd', 'a', 't' };

        protected byte[] data;

        public MediaDataBox(ByteArrayInputStream bis) {
            super(bis);
        }

        public int getDataLength() {
            return (int) (size - boxSize);
        }
    }
}
