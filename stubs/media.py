"""Shared helpers of the stand-in servers: a WAV tone (the streams) and a one-colour PNG (posters).
Not a stand-in itself."""
import functools
import math
import struct
import zlib


@functools.lru_cache(maxsize=16)
def wav(seconds, frequency=440, rate=4000):
    """An 8-bit mono PCM WAV tone; ExoPlayer plays it where no video decoder exists."""
    count = int(seconds * rate)
    samples = bytes(int(128 + 60 * math.sin(2 * math.pi * frequency * i / rate)) for i in range(count))
    header = b'RIFF' + struct.pack('<I', 36 + count) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
    return header + b'data' + struct.pack('<I', count) + samples


def png(width, height, rgb):
    """A solid-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    row = b'\x00' + bytes(rgb) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))
