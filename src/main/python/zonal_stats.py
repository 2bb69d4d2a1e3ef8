#!/usr/bin/env python3
"""Zonal statistics of rasters over the polygons of shapefiles, run by NorraNia's QueueManagerService.

The one argument is a JSON document written as a JSON string literal (decoded twice):
{"list": [{"rasterpath", "shapefilepath", "shapefilezoneid", "chosencalculation", "echo", "excludevalueranges"}]}
Prints one result line:
{"list": [{"echo": ..., "zoneidpolygonpairs": [{"shapefilezoneid": id, "value": float}]}]}
Pixels whose value lies in an exclude range (inclusive), or is the band's nodata value, are left out;
zones without a valid pixel are left out.
"""
import json
import sys

import numpy
from osgeo import gdal, ogr

gdal.UseExceptions()
ogr.UseExceptions()

CALCULATIONS = {
    'mean': numpy.mean,
    'median': numpy.median,
    'min': numpy.min,
    'max': numpy.max,
    'sum': numpy.sum,
}


def polygon_mask(raster, geometry, spatial_ref):
    """Marks the pixels of the raster whose centre lies inside the geometry."""
    source = ogr.GetDriverByName('Memory').CreateDataSource('')
    layer = source.CreateLayer('zone', spatial_ref)
    feature = ogr.Feature(layer.GetLayerDefn())
    feature.SetGeometry(geometry)
    layer.CreateFeature(feature)
    target = gdal.GetDriverByName('MEM').Create('', raster.RasterXSize, raster.RasterYSize, 1, gdal.GDT_Byte)
    target.SetGeoTransform(raster.GetGeoTransform())
    target.SetProjection(raster.GetProjection())
    gdal.RasterizeLayer(target, [1], layer, burn_values=[1])
    return target.ReadAsArray().astype(bool)


def run_job(job):
    calculate = CALCULATIONS[job['chosencalculation']]
    raster = gdal.Open(job['rasterpath'])
    band = raster.GetRasterBand(1)
    values = band.ReadAsArray().astype(numpy.float64)
    valid = numpy.isfinite(values)
    nodata = band.GetNoDataValue()
    if nodata is not None:
        valid &= values != nodata
    for low, high in job.get('excludevalueranges', []):
        valid &= ~((values >= low) & (values <= high))

    pairs = []
    shapes = ogr.Open(job['shapefilepath'])
    layer = shapes.GetLayer(0)
    for feature in layer:
        geometry = feature.GetGeometryRef()
        if geometry is None:
            continue
        inside = polygon_mask(raster, geometry.Clone(), layer.GetSpatialRef()) & valid
        if inside.any():
            pairs.append({'shapefilezoneid': feature.GetField(job['shapefilezoneid']),
                          'value': float(calculate(values[inside]))})
    return {'echo': job['echo'], 'zoneidpolygonpairs': pairs}


def main(argument):
    request = json.loads(json.loads(argument))
    results = []
    for job in request['list']:
        try:
            results.append(run_job(job))
        except Exception as error:  # one failed job leaves the others to run
            print('job %s failed: %s' % (job.get('echo'), error))
    print(json.dumps({'list': results}))


if __name__ == '__main__':
    main(sys.argv[1])
