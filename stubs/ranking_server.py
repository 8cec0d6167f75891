# Stand-in for the game's ranking server, which is not part of this project:
# serves stubs/ranking.json at http://127.0.0.1:10009/ranking.json.
import functools, http.server, os

handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=os.path.dirname(os.path.abspath(__file__)))
http.server.ThreadingHTTPServer(("127.0.0.1", 10009), handler).serve_forever()
