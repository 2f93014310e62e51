/*
 * Holds one stored entry, made of eight text fields and a type number, and converts it to and from
 * bytes. The layout is eight writeUTF strings, with null written as an empty string, followed by
 * the type as a 4-byte int. slot is not part of the bytes; it comes from the constructor that
 * decodes them.
 */
package unnamed;

public final class PasswordRecord {
    public String fields[];
    public int
            type,
            slot;

    public PasswordRecord() {
        this.fields = new String[8];
    }

    public PasswordRecord(String fields[], int type) {
        // The array is kept as given, not copied, and serialize reads its first eight elements.
        this.fields = fields;
        this.type = type;
    }

    public final byte[] serialize() throws java.io.IOException {
        java.io.ByteArrayOutputStream b =
                new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d =
                new java.io.DataOutputStream(b);
        for (int i = 0; i < 8; i++) {
            if (fields[i] != null) d.writeUTF(fields[i]);
            else d.writeUTF("");
        }
        d.writeInt(type);
        d.close();
        b.close();
        return b.toByteArray();
    }

    private void deserialize(byte data[])
            throws java.io.IOException {
        java.io.ByteArrayInputStream b =
                new java.io.ByteArrayInputStream(data);
        java.io.DataInputStream d =
                new java.io.DataInputStream(b);
        for (int i = 0; i < 8; i++)
            fields[i] = d.readUTF();
        type = d.readInt();
        d.close();
        b.close();
    }

    public PasswordRecord(int slot, byte data[])
            throws java.io.IOException {
        this.slot = slot;
        fields = new String[8];
        deserialize(data);
    }
}
