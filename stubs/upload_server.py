#!/usr/bin/env python3
"""Stand-in for the app's upload endpoints (network/SegmentUploader.kt, network/EndpointSelector.kt).

Serves config.json's local endpoint (server.local) over plain HTTP, and the production endpoint
named in settings/AdministratorSettings.kt (PRODUCTION_ENDPOINT) over HTTPS on 127.0.0.1; the
hosts file that stubs/run.sh writes maps that host name here.

GET on a health path answers 200. POST on an upload path stores the body as
<dir>/uploads/<X-Batch-Id> when its SHA-256 matches X-Checksum-Sha256 and answers
{"status": "received"}, or {"status": "already_received"} for a batch it already holds.
A checksum mismatch answers 422, and an upload to the production endpoint without a Bearer
token answers 401. Paths match with repeated slashes merged, as nginx does by default.
Python standard library only.
"""
import argparse
import hashlib
import json
import os
import re
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
CONFIG_JSON = os.path.join(ROOT, "src/main/assets/config.json")
ADMIN_SETTINGS = os.path.join(ROOT, "src/main/java/pl/quameno/app/settings/AdministratorSettings.kt")
DEFAULT_LOCAL_ORIGIN = "http://127.0.0.1:8787"
BATCH_ID = re.compile(r"[A-Za-z0-9_-][A-Za-z0-9._-]{0,127}")
store_lock = threading.Lock()


def clean_path(path):
    return re.sub("/+", "/", "/" + urlsplit(path).path.strip())


def local_endpoint():
    """(origin, health paths, upload paths) of config.json's server.local."""
    with open(CONFIG_JSON, encoding="utf-8") as file:
        local = (json.load(file).get("server") or {}).get("local") or {}
    origin = local.get("origin", DEFAULT_LOCAL_ORIGIN).strip()
    health = {clean_path(local["healthPath"])} if "healthPath" in local else set()
    upload = {clean_path(local["uploadPath"])} if "uploadPath" in local else set()
    return origin, health, upload


def production_endpoint():
    """(origin, health paths, upload paths) of PRODUCTION_ENDPOINT in AdministratorSettings.kt."""
    with open(ADMIN_SETTINGS, encoding="utf-8") as file:
        block = re.search(r"PRODUCTION_ENDPOINT\s*=\s*EndpointConfig\((.*?)\n\s*\)", file.read(), re.S).group(1)
    fields = re.findall(r'(\w+)\s*=\s*"([^"]*)"', block)
    origin = next(value for _, value in fields if value.startswith("https://"))
    paths = {name: clean_path(value) for name, value in fields if value.startswith("/")}
    everything = set(paths.values())
    health = {paths["healthPath"]} if "healthPath" in paths else everything
    upload = {paths["uploadPath"]} if "uploadPath" in paths else everything
    return origin, health, upload


class Handler(BaseHTTPRequestHandler):
    server_version = "upload-stand-in"

    def do_GET(self):
        if clean_path(self.path) in self.server.health_paths:
            self.answer(200, {"status": "ok"})
        else:
            self.answer(404, {"status": "not_found"})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        batch_id = self.headers.get("X-Batch-Id") or ""
        checksum = (self.headers.get("X-Checksum-Sha256") or "").strip().lower()
        authorization = self.headers.get("Authorization") or ""
        if clean_path(self.path) not in self.server.upload_paths:
            self.answer(404, {"status": "not_found"})
        elif self.server.needs_token and not re.fullmatch(r"Bearer \S+", authorization):
            self.answer(401, {"status": "unauthorized"})
        elif not BATCH_ID.fullmatch(batch_id):
            self.answer(400, {"status": "invalid_batch_id"})
        elif hashlib.sha256(body).hexdigest() != checksum:
            self.answer(422, {"status": "checksum_mismatch", "batchId": batch_id})
        else:
            target = os.path.join(self.server.uploads, batch_id)
            with store_lock:
                if os.path.exists(target):
                    status = "already_received"
                else:
                    with open(target + ".part", "wb") as file:
                        file.write(body)
                    os.replace(target + ".part", target)
                    status = "received"
            self.answer(200, {"status": status, "batchId": batch_id})

    def answer(self, code, payload):
        data = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        headers = " ".join(
            f"{name}={self.headers.get(name)}"
            for name in ("X-Batch-Id", "X-Session-Id", "X-Sequence-Number")
            if getattr(self, "headers", None) and self.headers.get(name)
        )
        print(f"{self.server.name} {format % args} {headers}".rstrip(), flush=True)


def serve(name, origin, health, upload, uploads, context=None):
    parts = urlsplit(origin)
    port = parts.port or (443 if parts.scheme == "https" else 80)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.name, server.health_paths, server.upload_paths = name, health, upload
    server.uploads, server.needs_token = uploads, context is not None
    if context is not None:
        # The handshake runs in the request's thread, on its first read.
        server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print(f"{name}: {origin} health={sorted(health)} upload={sorted(upload)}", flush=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--dir", help="folder that gets uploads/")
    parser.add_argument("--cert", help="PEM certificate chain for the production host")
    parser.add_argument("--key", help="PEM private key for --cert")
    parser.add_argument("--production-host", action="store_true", help="print the production host name and exit")
    args = parser.parse_args()
    production = production_endpoint()
    if args.production_host:
        print(urlsplit(production[0]).hostname)
        return
    uploads = os.path.join(args.dir, "uploads")
    os.makedirs(uploads, exist_ok=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    serve("local", *local_endpoint(), uploads)
    serve("production", *production, uploads, context)
    print("ready", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        sys.exit(0)
