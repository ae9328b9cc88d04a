/*
 * A Tape file-backed queue of Event objects, each stored as Gson JSON through the nested
 * converter.
 */
package com.elnonex.client;

import com.google.gson.Gson;
import com.squareup.tape.FileObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class EventFileQueue extends FileObjectQueue<Event> {

  public static class JsonConverter implements Converter<Event> {
		private Gson gson = new Gson();

    JsonConverter() {
    }

    @Override
    public Event from(byte[] bytes) throws IOException {
      // Decodes with the platform default charset, matching the writer in toStream.
      InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bytes));
      return gson.fromJson(reader, Event.class);
    }

    @Override
    public void toStream(Event event, OutputStream outputStream) throws IOException {
      // Flushed but not closed: the writer buffers output, and the stream itself belongs to the
      // queue.
      OutputStreamWriter writer = new OutputStreamWriter(outputStream);
      gson.toJson(event, writer);
      writer.flush();
    }
  }

  public EventFileQueue(File file) throws IOException {
    super(file, new EventFileQueue.JsonConverter());
  }
}
