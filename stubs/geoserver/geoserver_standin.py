#!/usr/bin/env python3
"""GeoServer stand-in: a plain map-server replacement for NorraNia's runs and tests (GeoServer itself is not rebuilt).

Answers, under /geoserver, only the calls NorraNia makes: the REST API for workspaces, coverage stores (with their
GeoTIFF path), data stores (with their shapefile path), layers with a default style, styles (SLD), coverage settings
and contact info; GeoWebCache tile layers; WCS GetCoverage (the registered GeoTIFF's bytes), WMS GetMap (a blank
PNG of the asked size) and WMS GetFeatureInfo as GeoJSON (the attributes of the registered shapefile's polygon
that contains the point). Everything is kept in memory; what is absent answers 404.

Usage: geoserver_standin.py [--port 8600] [--user admin] [--password geoserver]
"""
import argparse
import base64
import json
import re
import struct
import threading
import urllib.parse
import xml.etree.ElementTree as ElementTree
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from osgeo import ogr

LOCK = threading.Lock()
STATE = {'workspaces': {}, 'styles': {}, 'tile_layers': {}, 'truncated': [], 'contact': {}}


def workspace(name):
    return STATE['workspaces'].get(name)


def new_workspace():
    return {'coveragestores': {}, 'datastores': {}, 'layers': {}}


def file_path(url):
    return urllib.parse.unquote(urllib.parse.urlparse(url.strip()).path)


def parse_body(body, content_type):
    """Reads a JSON or XML body into a dict; an XML list of <string> becomes a list."""
    if 'json' in content_type:
        return json.loads(body or b'{}')
    root = ElementTree.fromstring(body)
    return {root.tag: xml_value(root)}


def xml_value(element):
    children = list(element)
    if not children:
        return element.text or ''
    if all(child.tag == 'string' for child in children):
        return [child.text for child in children]
    if all(child.tag == 'entry' for child in children):
        return {child.get('key'): child.text for child in children}
    return {child.tag: xml_value(child) for child in children}


def blank_png(width, height):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    rows = b''.join(b'\0' + b'\0\0\0\0' * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


class Handler(BaseHTTPRequestHandler):
    server_version = 'GeoServerStandIn/1.0'

    def log_message(self, fmt, *args):
        pass

    def answer(self, status, body=b'', content_type='application/json'):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        if status == 401:
            self.send_header('WWW-Authenticate', 'Basic realm="GeoServer"')
        self.end_headers()
        self.wfile.write(body)

    def route(self, method):
        url = urllib.parse.urlparse(self.path)
        path = re.sub(r'^/geoserver', '', url.path)
        query = {k.lower(): v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length) if length else b''
        if path.startswith(('/rest/', '/gwc/')):
            expected = 'Basic ' + base64.b64encode(self.server.credentials.encode()).decode()
            if self.headers.get('Authorization') != expected:
                return self.answer(401, 'Unauthorized', 'text/plain')
        path = re.sub(r'\.(json|xml)$', '', path)
        with LOCK:
            for pattern, handler in ROUTES:
                match = re.fullmatch(pattern, method + ' ' + path)
                if match:
                    try:
                        return handler(self, query, body, *match.groups())
                    except (KeyError, ValueError, TypeError, ElementTree.ParseError) as error:
                        return self.answer(400, 'Bad request: %s' % error, 'text/plain')
        self.answer(404, 'No such resource', 'text/plain')

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')

    def do_PUT(self):
        self.route('PUT')

    def do_DELETE(self):
        self.route('DELETE')

    # workspaces
    def get_namespace(self, query, body, ws):
        if not workspace(ws):
            return self.answer(404)
        self.answer(200, {'namespace': {'prefix': ws, 'uri': 'http://' + ws}})

    def post_workspace(self, query, body):
        name = parse_body(body, self.headers.get('Content-Type', ''))['workspace']['name']
        if workspace(name):
            return self.answer(409, 'Workspace exists', 'text/plain')
        STATE['workspaces'][name] = new_workspace()
        self.answer(201, name, 'text/plain')

    def delete_workspace(self, query, body, ws):
        if not STATE['workspaces'].pop(ws, None):
            return self.answer(404)
        for key in [k for k in STATE['tile_layers'] if k.startswith(ws + ':')]:
            del STATE['tile_layers'][key]
        self.answer(200)

    # coverage stores and coverages
    def list_stores(self, query, body, ws, kind):
        if not workspace(ws):
            return self.answer(404)
        key = 'coverageStores' if kind == 'coveragestores' else 'dataStores'
        stores = workspace(ws)[kind]
        self.answer(200, {key: {key[:-1]: [{'name': n} for n in sorted(stores)]} if stores else ''})

    def get_store(self, query, body, ws, kind, name):
        store = workspace(ws) and workspace(ws)[kind].get(name)
        if not store:
            return self.answer(404)
        key = 'coverageStore' if kind == 'coveragestores' else 'dataStore'
        self.answer(200, {key: {k: v for k, v in store.items() if k != 'resources'}})

    def put_external(self, query, body, ws, kind, name, fmt):
        if not workspace(ws):
            return self.answer(404, 'No such workspace', 'text/plain')
        url = body.decode().strip()
        resource = query.get('coveragename') or re.sub(r'\.[^.]*$', '', file_path(url).split('/')[-1])
        store = {'name': name, 'type': fmt, 'url': url, 'workspace': ws, 'resources': {}}
        if kind == 'coveragestores':
            store['resources'][resource] = {'name': resource, 'nativeName': resource, 'store': {
                'name': ws + ':' + name, 'href': '/geoserver/rest/workspaces/%s/coveragestores/%s.json' % (ws, name)}}
        else:
            store['connectionParameters'] = {'entry': [{'@key': 'url', '$': url}]}
            store['resources'][resource] = {'name': resource, 'nativeName': resource}
        workspace(ws)[kind][name] = store
        workspace(ws)['layers'][resource] = {'name': resource, 'store': (kind, name),
                                             'defaultStyle': {'name': 'raster' if kind == 'coveragestores' else 'polygon'}}
        self.answer(201)

    def put_store(self, query, body, ws, kind, name):
        store = workspace(ws) and workspace(ws)[kind].get(name)
        if not store:
            return self.answer(404)
        values = parse_body(body, self.headers.get('Content-Type', ''))
        values = values.get('coverageStore') or values.get('dataStore') or {}
        url = values.get('url') or (values.get('connectionParameters') or {}).get('url')
        if url:
            store['url'] = url
        if values.get('type'):
            store['type'] = values['type']
        self.answer(200)

    def delete_store(self, query, body, ws, kind, name):
        store = workspace(ws) and workspace(ws)[kind].pop(name, None)
        if not store:
            return self.answer(404)
        for resource in store['resources']:
            workspace(ws)['layers'].pop(resource, None)
            STATE['tile_layers'].pop(ws + ':' + resource, None)
        self.answer(200)

    def resource(self, ws, kind, name, resource):
        store = workspace(ws) and workspace(ws)[kind].get(name)
        return store and store['resources'].get(resource)

    def get_resource(self, query, body, ws, kind, name, resource):
        found = self.resource(ws, kind, name, resource)
        if not found:
            return self.answer(404)
        self.answer(200, {'coverage' if kind == 'coveragestores' else 'featureType': found})

    def put_resource(self, query, body, ws, kind, name, resource):
        found = self.resource(ws, kind, name, resource)
        if not found:
            return self.answer(404)
        found.update(next(iter(parse_body(body, self.headers.get('Content-Type', '')).values())) or {})
        self.answer(200)

    def put_coverage(self, query, body, ws, resource):
        for store in (workspace(ws) or {}).get('coveragestores', {}).values():
            if resource in store['resources']:
                store['resources'][resource].update(parse_body(body, self.headers.get('Content-Type', ''))['coverage'] or {})
                return self.answer(200)
        self.answer(404)

    # layers
    def get_layer(self, query, body, ws, name):
        layer = workspace(ws) and workspace(ws)['layers'].get(name)
        if not layer:
            return self.answer(404)
        self.answer(200, {'layer': {'name': name, 'defaultStyle': layer['defaultStyle'],
                                    'type': 'RASTER' if layer['store'][0] == 'coveragestores' else 'VECTOR'}})

    def put_layer(self, query, body, ws, name):
        layer = workspace(ws) and workspace(ws)['layers'].get(name)
        if not layer:
            return self.answer(404)
        style = parse_body(body, self.headers.get('Content-Type', ''))['layer']['defaultStyle']['name']
        layer['defaultStyle'] = {'name': style}
        self.answer(200)

    # styles
    def list_styles(self, query, body):
        styles = STATE['styles']
        self.answer(200, {'styles': {'style': [{'name': n} for n in sorted(styles)]} if styles else ''})

    def get_style(self, query, body, name, sld):
        if name not in STATE['styles']:
            return self.answer(404)
        if sld:
            return self.answer(200, STATE['styles'][name], 'application/vnd.ogc.sld+xml')
        self.answer(200, {'style': {'name': name, 'format': 'sld', 'filename': name + '.sld'}})

    def post_style(self, query, body):
        name = query['name']
        if name in STATE['styles']:
            return self.answer(403, 'Style exists', 'text/plain')
        ElementTree.fromstring(body)
        STATE['styles'][name] = body
        self.answer(201, name, 'text/plain')

    def delete_style(self, query, body, name):
        if not STATE['styles'].pop(name, None):
            return self.answer(404)
        self.answer(200)

    # contact
    def get_contact(self, query, body):
        self.answer(200, {'contact': STATE['contact']})

    def put_contact(self, query, body):
        STATE['contact'] = parse_body(body, self.headers.get('Content-Type', ''))['contact']
        self.answer(200)

    # GeoWebCache
    def get_tile_layer(self, query, body, name):
        if name not in STATE['tile_layers']:
            return self.answer(404, 'Unknown layer: ' + name, 'text/plain')
        self.answer(200, STATE['tile_layers'][name], 'text/xml')

    def put_tile_layer(self, query, body, name):
        ws, _, layer = name.partition(':')
        if not (workspace(ws) and layer in workspace(ws)['layers']):
            return self.answer(404, 'Unknown layer: ' + name, 'text/plain')
        ElementTree.fromstring(body)
        if self.command == 'POST' and name not in STATE['tile_layers']:
            return self.answer(404, 'Unknown layer: ' + name, 'text/plain')
        STATE['tile_layers'][name] = body
        self.answer(200)

    def delete_tile_layer(self, query, body, name):
        if not STATE['tile_layers'].pop(name, None):
            return self.answer(404, 'Unknown layer: ' + name, 'text/plain')
        self.answer(200)

    def mass_truncate(self, query, body):
        name = ElementTree.fromstring(body).findtext('layerName')
        if name not in STATE['tile_layers']:
            return self.answer(400, 'Unknown layer: %s' % name, 'text/plain')
        STATE['truncated'].append(name)
        self.answer(200)

    # OGC services
    def layer_source(self, qualified):
        ws, _, name = qualified.partition(':')
        layer = workspace(ws) and workspace(ws)['layers'].get(name)
        if not layer:
            raise KeyError(qualified)
        kind, store = layer['store']
        return file_path(workspace(ws)[kind][store]['url'])

    def ogc(self, query, body, service):
        request = query.get('request', '').lower()
        if service == 'wcs' and request == 'getcoverage':
            with open(self.layer_source(query['coverage']), 'rb') as tiff:
                return self.answer(200, tiff.read(), 'image/tiff')
        if service == 'wms' and request == 'getmap':
            for layer in query['layers'].split(','):
                self.layer_source(layer)
            return self.answer(200, blank_png(int(query['width']), int(query['height'])), 'image/png')
        if service == 'wms' and request == 'getfeatureinfo':
            minx, miny, maxx, maxy = [float(v) for v in query['bbox'].split(',')]
            x = minx + (int(query['x']) + 0.5) / int(query['width']) * (maxx - minx)
            y = maxy - (int(query['y']) + 0.5) / int(query['height']) * (maxy - miny)
            return self.answer(200, {'type': 'FeatureCollection',
                                     'features': features_at(self.layer_source(query['query_layers']), x, y)})
        self.answer(400, 'Unsupported request', 'text/plain')


def features_at(shapefile, x, y):
    source = ogr.Open(shapefile)
    layer = source.GetLayer(0)
    point = ogr.Geometry(ogr.wkbPoint)
    point.AddPoint_2D(x, y)
    layer.SetSpatialFilter(point)
    for feature in layer:
        if feature.GetGeometryRef().Contains(point):
            properties = {layer.GetLayerDefn().GetFieldDefn(i).GetName(): feature.GetField(i)
                          for i in range(feature.GetFieldCount())}
            return [{'type': 'Feature', 'id': '%s.%d' % (layer.GetName(), feature.GetFID()), 'properties': properties}]
    return []


STORE = r'(coveragestores|datastores)'
ROUTES = [
    (r'GET /rest/namespaces/([^/]+)', Handler.get_namespace),
    (r'POST /rest/workspaces', Handler.post_workspace),
    (r'DELETE /rest/workspaces/([^/]+)', Handler.delete_workspace),
    (r'GET /rest/workspaces/([^/]+)/' + STORE, Handler.list_stores),
    (r'GET /rest/workspaces/([^/]+)/' + STORE + r'/([^/]+)', Handler.get_store),
    (r'PUT /rest/workspaces/([^/]+)/' + STORE + r'/([^/]+)/external\.(geotiff|imagemosaic|shp)', Handler.put_external),
    (r'PUT /rest/workspaces/([^/]+)/' + STORE + r'/([^/]+)', Handler.put_store),
    (r'DELETE /rest/workspaces/([^/]+)/' + STORE + r'/([^/]+)', Handler.delete_store),
    (r'GET /rest/workspaces/([^/]+)/' + STORE + r'/([^/]+)/(?:coverages|featuretypes)/([^/]+)', Handler.get_resource),
    (r'PUT /rest/workspaces/([^/]+)/' + STORE + r'/([^/]+)/(?:coverages|featuretypes)/([^/]+)', Handler.put_resource),
    (r'PUT /rest/workspaces/([^/]+)/coverages/([^/]+)', Handler.put_coverage),
    (r'GET /rest/layers/([^/:]+):([^/]+)', Handler.get_layer),
    (r'PUT /rest/layers/([^/:]+):([^/]+)', Handler.put_layer),
    (r'GET /rest/styles', Handler.list_styles),
    (r'GET /rest/styles/([^/]+?)(\.sld)?', Handler.get_style),
    (r'POST /rest/styles', Handler.post_style),
    (r'DELETE /rest/styles/([^/]+)', Handler.delete_style),
    (r'GET /rest/settings/contact', Handler.get_contact),
    (r'PUT /rest/settings/contact', Handler.put_contact),
    (r'GET /gwc/rest/layers/([^/]+)', Handler.get_tile_layer),
    (r'(?:PUT|POST) /gwc/rest/layers/([^/]+)', Handler.put_tile_layer),
    (r'DELETE /gwc/rest/layers/([^/]+)', Handler.delete_tile_layer),
    (r'POST /gwc/rest/masstruncate', Handler.mass_truncate),
    (r'GET /(wcs|wms)', Handler.ogc),
]


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8600)
    parser.add_argument('--user', default='admin')
    parser.add_argument('--password', default='geoserver')
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.credentials = args.user + ':' + args.password
    print('GeoServer stand-in on http://localhost:%d/geoserver' % args.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
