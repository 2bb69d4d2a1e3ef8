package norrania.model.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import norrania.model.RegionalVectorDatasetAssociation;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Class providing a custom JSON serializer for the {@link RegionalVectorDatasetAssociation} class, which prevents
 * infinite looping issues.
 * 
 */
public class CustomRegionalVectorDatasetAssociationSerializer extends
        StdSerializer<RegionalVectorDatasetAssociation> {

  /**
   * Simple constructor.
   */
  protected CustomRegionalVectorDatasetAssociationSerializer() {
    this(null);
  }

  /**
   * Overloaded constructor which passes the provided class of object it will serialize to the parent constructor.
   *
   * @param t The class of the object being serialized.
   */
  protected CustomRegionalVectorDatasetAssociationSerializer(Class<RegionalVectorDatasetAssociation> t) {
    super(t);
  }

  @Override
  public void serialize(RegionalVectorDatasetAssociation regionalVectorDatasetAssociation, 
          JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
    // Copy object but remove inhibiting sub-constructs
    RegionalVectorDatasetAssociation retVal = new RegionalVectorDatasetAssociation();
    try {
      BeanUtils.copyProperties(retVal, regionalVectorDatasetAssociation);
      retVal.setPeriodicities(null);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }

    jsonGenerator.writeObject(retVal);
  }
}
