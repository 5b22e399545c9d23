"""Stand-in for the iTunes Search API and Deezer's search, as the app's ArtworkRepository asks them.

It searches the catalogue file (stubs/catalogue.json) for real: an entry matches when every word of
the query is a word of its artist or title, and each service knows only the entries that list it
in "known_by". It answers, over TLS on its own loopback address (the names in stubs/hosts):
  itunes.apple.com/search?term=...&media=music&entity=song&limit=1
  api.deezer.com/search?q=...&limit=1
and serves the artwork it names as plain placeholder images, one solid colour per entry:
  itunes.apple.com/artwork/<entry>/<n>x<n>bb.jpg, api.deezer.com/cover/<entry>/<n>x<n>.jpg
Usage: artwork_server.py ADDRESS PORT CERT_AND_KEY_PEM CATALOGUE_JSON
"""
import json
import re
import ssl
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

address, port, pem, catalogue_file = sys.argv[1:5]
with open(catalogue_file, encoding="utf-8") as f:
    catalogue = json.load(f)
COLOURS = [(0xE4, 0x57, 0x2E), (0x17, 0xBE, 0xBB), (0x76, 0x4B, 0x8E), (0xFF, 0xC9, 0x14)]


def words(text):
    return re.findall(r"\w+", text.lower())


def search(service, query):
    wanted = words(query)
    for index, entry in enumerate(catalogue):
        known = words(entry["artist"] + " " + entry["title"])
        if service in entry["known_by"] and wanted and all(w in known for w in wanted):
            return index, entry
    return None, None


def png(colour, size):
    row = b"\0" + bytes(colour) * size
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    header = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def itunes(query):
    index, entry = search("itunes", query)
    if entry is None:
        return {"resultCount": 0, "results": []}
    result = {"artistName": entry["artist"], "trackName": entry["title"],
              "collectionName": entry["album"],
              "artworkUrl100": f"https://itunes.apple.com/artwork/{index}/100x100bb.jpg"}
    if "year" in entry:
        result["releaseDate"] = f"{entry['year']}-01-01T08:00:00Z"
    if "genre" in entry:
        result["primaryGenreName"] = entry["genre"]
    return {"resultCount": 1, "results": [result]}


def deezer(query):
    index, entry = search("deezer", query)
    if entry is None:
        return {"data": [], "total": 0}
    cover = f"https://api.deezer.com/cover/{index}"
    return {"data": [{"title": entry["title"], "artist": {"name": entry["artist"]},
                      "album": {"title": entry["album"], "cover_big": f"{cover}/500x500.jpg",
                                "cover_xl": f"{cover}/1000x1000.jpg"}}], "total": 1}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        host = (self.headers.get("Host") or "").split(":")[0]
        image = re.fullmatch(r"/(?:artwork|cover)/(\d+)/(\d+)x\d+(?:bb)?\.jpg", url.path)
        if url.path == "/search" and host == "itunes.apple.com":
            self.reply(200, "application/json", json.dumps(itunes(query.get("term", [""])[0])).encode())
        elif url.path == "/search" and host == "api.deezer.com":
            self.reply(200, "application/json", json.dumps(deezer(query.get("q", [""])[0])).encode())
        elif image and int(image.group(1)) < len(catalogue) and int(image.group(2)) <= 1000:
            colour = COLOURS[int(image.group(1)) % len(COLOURS)]
            self.reply(200, "image/png", png(colour, int(image.group(2))))
        else:
            self.reply(404, "text/plain", b"not found")

    def reply(self, status, kind, body):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = ThreadingHTTPServer((address, int(port)), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(pem)
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
