/*
 * Stand-in for the walking directions server that Route asks. It runs on this machine and answers
 * /directions/v5/mapbox/walking/<lon>,<lat>;<lon>,<lat> with one route that goes through a corner,
 * first along the start's latitude, then along the end's longitude, as on a street grid.
 */
package directions;

import fi.iki.elonen.NanoHTTPD;

public class DirectionsServer extends NanoHTTPD {
  private static final String PATH = "/directions/v5/mapbox/walking/";

  /** Port 0 takes any free port; getListeningPort tells which. */
  public DirectionsServer(int port) {
    super("localhost", port);
  }

  /** The host to give Route once started, e.g. http://localhost:8586. */
  public String host() {
    return "http://localhost:" + getListeningPort();
  }

  @Override
  public Response serve(IHTTPSession session) {
    String uri = session.getUri();
    String[] points = uri.startsWith(PATH) ? uri.substring(PATH.length()).split(";") : new String[0];
    if (points.length != 2) {
      return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No route");
    }
    try {
      double[] from = parse(points[0]);
      double[] to = parse(points[1]);
      String json = "{\"code\":\"Ok\",\"routes\":[{\"geometry\":{\"type\":\"LineString\","
          + "\"coordinates\":[[" + from[0] + "," + from[1] + "],[" + to[0] + "," + from[1] + "],["
          + to[0] + "," + to[1] + "]]}}]}";
      return newFixedLengthResponse(Response.Status.OK, "application/json", json);
    } catch (NumberFormatException e) {
      return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad coordinates");
    }
  }

  private static double[] parse(String lonLat) {
    String[] parts = lonLat.split(",");
    if (parts.length != 2) throw new NumberFormatException(lonLat);
    return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
  }
}
