/*
 * Contract for modules registering their serialized classes with Kryo; register assigns the next
 * free id, so registration order must match between writer and reader.
 */
package zml.lib.serialization;

import java.util.logging.Logger;

import com.esotericsoftware.kryo.kryo5.Kryo;

/**
 * Implemented by each module that registers its serialized types with Kryo.
 */
public interface KryoRegistrar {

	Logger LOGGER = Logger.getLogger(KryoRegistrar.class.getName());

	void registerClasses(Kryo kryo) throws ClassNotFoundException;

	default void register(Class<?> type, Kryo kryo) {
		kryo.register(type);
	}

}
