#!/usr/bin/env python3
"""Stand-in for a live-stream server (the SHOUTcast-style kind the app's stream entries play).

It streams one audio file, looped and paced at its bitrate, at /stream, and answers the status
page /7.html that the app's MetadataFetchTask reads, from its own state: one line in the body,
"current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song".
The listener counts come from its open stream connections (unique = distinct client addresses),
the song ("artist - title") from the file's ID3 tags, the bitrate from its first MPEG audio
frame (Layer III).

Usage: python3 stubs/streamserver/stream_server.py PORT [FILE]
FILE defaults to src/main/assets/Audio574838/playlist_1014848_865048_574838/track1.mp3. It listens on 127.0.0.1 only.
"""
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAX_LISTENERS = 32
ENCODINGS = {0: "latin-1", 1: "utf-16", 2: "utf-16-be", 3: "utf-8"}


def read_tags(data):
    """Title and artist from the ID3v2 tag (2.3/2.4), else from the ID3v1 tag."""
    tags = {}
    if data[:3] == b"ID3" and data[3] in (3, 4):
        end = 10 + ((data[6] << 21) | (data[7] << 14) | (data[8] << 7) | data[9])
        pos = 10
        while pos + 10 <= end and data[pos] != 0:
            frame_id = data[pos:pos + 4].decode("latin-1")
            size_bytes = data[pos + 4:pos + 8]
            if data[3] == 4:
                size = (size_bytes[0] << 21) | (size_bytes[1] << 14) | (size_bytes[2] << 7) | size_bytes[3]
            else:
                size = int.from_bytes(size_bytes, "big")
            body = data[pos + 10:pos + 10 + size]
            if frame_id in ("TIT2", "TPE1") and body:
                text = body[1:].decode(ENCODINGS.get(body[0], "latin-1"), "replace")
                tags[frame_id] = text.split("\0")[0].strip()
            pos += 10 + size
    if len(data) >= 128 and data[-128:-125] == b"TAG":
        tail = data[-128:]
        tags.setdefault("TIT2", tail[3:33].decode("latin-1").split("\0")[0].strip())
        tags.setdefault("TPE1", tail[33:63].decode("latin-1").split("\0")[0].strip())
    title, artist = tags.get("TIT2", ""), tags.get("TPE1", "")
    return artist + " - " + title if artist and title else title or artist


def audio_frames(data):
    """The file's bytes without its ID3v2 and ID3v1 tags."""
    start = 0
    if data[:3] == b"ID3":
        start = 10 + ((data[6] << 21) | (data[7] << 14) | (data[8] << 7) | data[9])
    end = len(data) - 128 if data[-128:-125] == b"TAG" else len(data)
    return data[start:end]


def bitrate_of(audio):
    """Bitrate in kbit/s from the first MPEG Layer III frame header; 0 if there is none."""
    for i in range(len(audio) - 3):
        if audio[i] == 0xFF and audio[i + 1] & 0xE0 == 0xE0 and (audio[i + 1] >> 1) & 3 == 1:
            index = audio[i + 2] >> 4
            if 0 < index < 15:
                if (audio[i + 1] >> 3) & 3 == 3:  # MPEG-1
                    table = (32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
                else:  # MPEG-2 and 2.5
                    table = (8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
                return table[index - 1]
    return 0


class Station:
    """The server's state: what it plays and who is listening."""

    def __init__(self, path):
        with open(path, "rb") as f:
            data = f.read()
        self.song = read_tags(data)
        self.audio = audio_frames(data)
        self.bitrate = bitrate_of(self.audio) or 128
        self.lock = threading.Lock()
        self.listeners = {}
        self.peak = 0

    def join(self, key, address):
        with self.lock:
            if len(self.listeners) >= MAX_LISTENERS:
                return False
            self.listeners[key] = address
            self.peak = max(self.peak, len(self.listeners))
            return True

    def leave(self, key):
        with self.lock:
            self.listeners.pop(key, None)

    def status(self):
        with self.lock:
            current, unique = len(self.listeners), len(set(self.listeners.values()))
            return "%d,1,%d,%d,%d,%d,%s" % (current, self.peak, MAX_LISTENERS, unique, self.bitrate, self.song)


class Handler(BaseHTTPRequestHandler):
    station = None

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/7.html":
            body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>%s</body></html>"
                    % self.station.status()).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        elif path == "/stream":
            self.stream()
        else:
            self.send_error(404)

    def stream(self):
        key = object()
        if not self.station.join(key, self.client_address[0]):
            self.send_error(503, "Server full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.send_header("icy-br", str(self.station.bitrate))
            self.send_header("icy-name", "Stand-in stream")
            self.end_headers()
            audio, per_second = self.station.audio, self.station.bitrate * 1000 // 8
            chunk, pos, sent, started = max(per_second // 4, 1), 0, 0, time.monotonic()
            while True:
                part = audio[pos:pos + chunk]
                pos = pos + chunk if pos + chunk < len(audio) else 0
                self.wfile.write(part)
                sent += len(part)
                delay = started + sent / per_second - time.monotonic()
                if delay > 0:
                    time.sleep(delay)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            self.station.leave(key)


def main():
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    default = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..",
                           "src", "main", "assets", "Audio574838",
                           "playlist_1014848_865048_574838", "track1.mp3")
    Handler.station = Station(sys.argv[2] if len(sys.argv) > 2 else default)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.daemon_threads = True
    print("Streaming %s at http://127.0.0.1:%s/stream" % (Handler.station.song, sys.argv[1]), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
