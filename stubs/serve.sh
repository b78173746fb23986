#!/bin/sh
# Stub of the app's media host: serves stubs/media at http://localhost:8765/ (python3 http.server, 127.0.0.1 only).
cd "$(dirname "$0")/media" && exec python3 -m http.server 8765 --bind 127.0.0.1
