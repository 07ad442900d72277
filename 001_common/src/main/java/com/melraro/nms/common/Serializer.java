package com.melraro.nms.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Java object serialization to and from bytes or streams, plain or gzip-compressed.
 */
public class Serializer {

	private Serializer() {
		// only static methods
	}

	/**
	 * Serializes the object into a byte array.
	 *
	 * @param object The object to serialized
	 * @return a byte[] with the serialized data
	 * @throws IOException
	 */
	public static byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		ObjectOutputStream oos = new ObjectOutputStream(baos);
		try {
			oos.writeObject(object);
		} finally {
			// Closing flushes the object stream, so every byte is in baos before toByteArray.
			oos.close();
		}

		return baos.toByteArray();
	}

	/**
	 * Serializes the object into a compressed byte array.
	 *
	 * @param object The object to serialize
	 * @return a compressed byte[] with the serialized data
	 * @throws IOException
	 */
	public static byte[] gzipSerialize(Object object) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		gzipSerialize(object, bos);
		return bos.toByteArray();
	}

	/**
	 * Serializes and compresses the object into the given OutputStream.
	 *
	 * @param object The object to serialized
	 * @param out The OutputStream to write the serialized object
	 * @throws IOException
	 */
	public static void gzipSerialize(Object object, OutputStream out) throws IOException {
		// out is never closed. finish() writes the gzip trailer but leaves the caller's stream
		// open for further writes.
		GZIPOutputStream gz = new GZIPOutputStream(out);
		ObjectOutputStream oos = new ObjectOutputStream(gz);
		try {
			oos.writeObject(object);
		} finally {
			// Flushing first makes sure buffered object data is compressed before the trailer is
			// written.
			oos.flush();
			gz.finish();
		}
	}

	/**
	 * Deserializes the byte array.
	 *
	 * @param bytes The serialized data in a byte array
	 * @return the deserialized object
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		// The cast is unchecked; a wrong T surfaces as ClassCastException where the caller assigns
		// the result.
		T object = null;

		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		ObjectInputStream ois = new ObjectInputStream(bais);
		try {
			object = (T) ois.readObject();
		} finally {
			ois.close();
		}

		return object;
	}

	/**
	 * Deserializes the compressed byte array.
	 *
	 * @param bytes The serialized and compressed data in a byte array
	 * @return the deserialized object
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static <T> T gzipDeserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		T object = null;

		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		return gzipDeserialize(bais);
	}

	/**
	 * Deserializes the compressed InputStream.
	 *
	 * @param in The serialized and compressed data from the InputStream
	 * @return the deserialized object
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T gzipDeserialize(InputStream in) throws IOException, ClassNotFoundException {
		T object = null;
		// The constructor reads the gzip header at once and throws IOException if the input is not
		// gzip data. Closing ois also closes the given stream.
		GZIPInputStream gz = new GZIPInputStream(in);
		ObjectInputStream ois = new ObjectInputStream(gz);
		try {
			object = (T) ois.readObject();
		} finally {
			ois.close();
		}

		return object;
	}
}
