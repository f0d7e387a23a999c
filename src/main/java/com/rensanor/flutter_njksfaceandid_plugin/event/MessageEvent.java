package com.rensanor.flutter_njksfaceandid_plugin.event;

/**
 * Posted on EventBus by the capture screens; the plugin copies its six fields into its reply map.
 */
public class MessageEvent {
  public final String code;
  public final String image;
  public final String message;
  public final String faceType;
  public final String imageEnv;
  public final String delta;

  public MessageEvent(String code, String image, String message, String faceType, String imageEnv,
                      String delta) {
    this.code = code;
    this.image = image;
    this.message = message;
    this.faceType = faceType;
    this.imageEnv = imageEnv;
    this.delta = delta;
  }
}
