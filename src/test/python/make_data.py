#!/usr/bin/env python3
"""Writes the tests' small data with GDAL.

make_data.py raster PATH v1,...,v16 [NODATA]: a 4x4 Float32 GeoTIFF in EPSG:4326 covering lon 10..14, lat 46..50,
    rows from north to south.
make_data.py shapes PATH [SEAS_START]: a shapefile with the zones FEWS_ID 1 'West' (lon 10..12) and 2 'East'
    (lon 12..14), lat 46..50; with a SEAS_START column when asked.
"""
import struct
import sys

from osgeo import gdal, ogr, osr

gdal.UseExceptions()


def raster(path, values, nodata=None):
    dataset = gdal.GetDriverByName('GTiff').Create(path, 4, 4, 1, gdal.GDT_Float32)
    dataset.SetGeoTransform((10, 1, 0, 50, 0, -1))
    srs = osr.SpatialReference()
    srs.ImportFromEPSG(4326)
    dataset.SetProjection(srs.ExportToWkt())
    band = dataset.GetRasterBand(1)
    if nodata is not None:
        band.SetNoDataValue(float(nodata))
    for row in range(4):
        band.WriteRaster(0, row, 4, 1, struct.pack('<4f', *values[row * 4:row * 4 + 4]))
    dataset.FlushCache()


def shapes(path, season_start=False):
    srs = osr.SpatialReference()
    srs.ImportFromEPSG(4326)
    source = ogr.GetDriverByName('ESRI Shapefile').CreateDataSource(path)
    layer = source.CreateLayer(path.rsplit('/', 1)[-1][:-4], srs, ogr.wkbPolygon)
    layer.CreateField(ogr.FieldDefn('FEWS_ID', ogr.OFTInteger))
    layer.CreateField(ogr.FieldDefn('NAME', ogr.OFTString))
    if season_start:
        layer.CreateField(ogr.FieldDefn('SEAS_START', ogr.OFTInteger))
    for zone, name, west in ((1, 'West', 10), (2, 'East', 12)):
        feature = ogr.Feature(layer.GetLayerDefn())
        feature.SetField('FEWS_ID', zone)
        feature.SetField('NAME', name)
        if season_start:
            feature.SetField('SEAS_START', 4)
        feature.SetGeometry(ogr.CreateGeometryFromWkt(
            'POLYGON ((%d 46, %d 50, %d 50, %d 46, %d 46))' % (west, west, west + 2, west + 2, west)))
        layer.CreateFeature(feature)
    source = None


if __name__ == '__main__':
    if sys.argv[1] == 'raster':
        raster(sys.argv[2], [float(v) for v in sys.argv[3].split(',')], *sys.argv[4:5])
    else:
        shapes(sys.argv[2], len(sys.argv) > 3)
