// Stand-in for Minecraft's FriendlyByteBuf: var-ints, strings and identifiers over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.resources.ResourceLocation;

import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int writerIndex() {
        return source.writerIndex();
    }

    public FriendlyByteBuf writerIndex(int index) {
        source.writerIndex(index);
        return this;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /**
     * Any length is written and read here, unlike Minecraft, which caps strings at 32767
     * characters and throws past that.
     */
    public FriendlyByteBuf writeUtf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        int length = readVarInt();
        String text = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.skipBytes(length);
        return text;
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation location) {
        return writeUtf(location.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }
}
