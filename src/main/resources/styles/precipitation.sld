<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc">
  <NamedLayer>
    <Name>precipitation</Name>
    <UserStyle>
      <Title>Precipitation (mm)</Title>
      <FeatureTypeStyle>
        <Rule>
          <RasterSymbolizer>
            <Opacity>1.0</Opacity>
            <ColorMap>
              <ColorMapEntry color="#ffffff" opacity="0" quantity="-9999" label="No data"/>
              <ColorMapEntry color="#f7fbff" opacity="1" quantity="0" label="0 mm"/>
              <ColorMapEntry color="#6baed6" opacity="1" quantity="50" label="50 mm"/>
              <ColorMapEntry color="#08306b" opacity="1" quantity="200" label="200 mm"/>
            </ColorMap>
          </RasterSymbolizer>
        </Rule>
      </FeatureTypeStyle>
    </UserStyle>
  </NamedLayer>
</StyledLayerDescriptor>
