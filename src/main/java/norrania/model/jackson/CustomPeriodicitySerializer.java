package norrania.model.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import norrania.model.Periodicity;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Class providing a custom JSON serializer for the {@link Periodicity} class, which prevents infinite looping issues.
 *
 */
public class CustomPeriodicitySerializer extends StdSerializer<Periodicity> {

  /**
   * Simple constructor.
   */
  public CustomPeriodicitySerializer() {
    this(null);
  }

  /**
   * Overloaded constructor which passes the provided class of object it will serialize to the parent constructor.
   *
   * @param t The class of the object being serialized.
   */
  public CustomPeriodicitySerializer(Class<Periodicity> t) {
    super(t);
  }

  @Override
  public void serialize(Periodicity periodicity, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
          throws IOException {
    // Copy object but remove inhibiting sub-constructs
    Periodicity retVal = new Periodicity();
    retVal.setPeriodicityDetails(periodicity.getPeriodicityDetails());
    try {
      BeanUtils.copyProperties(retVal, periodicity);
      retVal.setStatistics(null);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }

    jsonGenerator.writeObject(retVal);
  }
}
