/*
 * Adapts the static build-id-mapping parsing in CrashlyticsReportJsonTransform to the ObjectParser
 * interface, so one stateless instance can be passed wherever an object parser is expected.
 */
package com.google.firebase.crashlytics.internal.model.serialization;

import android.util.JsonReader;

import java.io.IOException;

/** Parses a build id mapping for an architecture from JSON. */
public final class BuildIdMappingForArchParser
    implements CrashlyticsReportJsonTransform.ObjectParser {

  public final static BuildIdMappingForArchParser INSTANCE =
      new BuildIdMappingForArchParser();

  /**
   * Private, so INSTANCE is the only instance.
   */
  private BuildIdMappingForArchParser() {}

  @Override
  public Object parse(JsonReader reader) throws IOException {
    return CrashlyticsReportJsonTransform.parseBuildIdMappingForArch(reader);
  }
}
