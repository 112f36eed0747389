/*
 * Builds the OpenRTB native 1.2 request object for a bid and turns the returned ad markup into a
 * populated ad. buildImpNative declares seven assets with fixed ids. parse reads the response and
 * lets readAsset map each asset to a field, first by whether it holds a title, image or data
 * object, then by its type or echoed id; it also gathers the click URL and the click and
 * impression trackers. loadImages must run after parse and off the main thread, because it checks
 * the required assets and then downloads and decodes the images over the network.
 * mainImageAspectRatio prefers the decoded image and falls back to the size the response declared.
 */
package com.applovin.mediation.adapters.obyr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed + resolved OpenRTB 1.2 native response.
 *
 * The {@code request} blob sent as {@code imp.native.request} declares this
 * asset layout, which is what {@link #parse} maps back:
 *
 * <pre>
 *   title      1 (required)
 *   main image 2 (required)   type 3
 *   icon       3             type 1
 *   body       4             DataAsset.DESC
 *   cta        5             DataAsset.CTATEXT
 *   sponsored  6             DataAsset.SPONSORED
 *   rating      7            DataAsset.RATING
 * </pre>
 */
public final class ObyrNative {

  /* Declared in the request; the response echoes the id it belongs to. */
  private static final int ID_TITLE = 1;
  private static final int ID_MAIN_IMAGE = 2;
  private static final int ID_ICON = 3;
  private static final int ID_BODY = 4;
  private static final int ID_CTA = 5;
  private static final int ID_SPONSORED = 6;
  private static final int ID_RATING = 7;

  /* Loose DataAsset types the exchange may answer with. */
  private static final int DATA_SPONSORED = 1;
  private static final int DATA_DESC = 2;
  private static final int DATA_RATING = 3;
  /**
   * These data type codes are all distinct, so the id fallbacks in readAsset matter only when a
   * type is absent or unrecognised.
   */
  private static final int DATA_CTA = 12;

  /* ImageAsset types. */
  private static final int IMG_ICON = 1;
  private static final int IMG_MAIN = 3;
  /**
   * Per-image byte cap passed to ObyrHttp.download: 5 MiB, or 5,242,880 bytes.
   */
  private static final long MAX_IMAGE_BYTES = 5 * 1024 * 1024;
  /**
   * Filled by parse in response order; duplicate URLs are kept.
   */
  public final List<String> clickTrackers = new ArrayList<String>();
  public final List<String> impressionTrackers = new ArrayList<String>();
  /**
   * Text and rating fields stay null when the response omits them; rating also stays null when its
   * value is not a number.
   */
  public String title;
  public String body;
  public String callToAction;
  public String sponsored;
  public Double rating;
  public String clickUrl;
  public String mainImageUrl;
  public String iconUrl;
  /**
   * Size declared in the response, or 0 when missing; mainImageAspectRatio uses it until mainImage
   * is decoded.
   */
  public int mainImageW;
  public int mainImageH;
  /** Decoded assets. */
  public Drawable icon;
  public Drawable mainImage;

  /**
   * Builds the {@code imp.native} object an SSP must be willing to serve.  The
   * exchange packs its own bid request under {@code request} as a JSON string.
   */
  public static JSONObject buildImpNative() throws JSONException {
    final JSONArray assets = new JSONArray();

    // Only the title and the main image are required; the other five assets are optional.
    assets.put(new JSONObject()
        .put("id", ID_TITLE)
        .put("required", 1)
        .put("title", new JSONObject().put("len", 90)));

    // The main image must be at least 300x150 and the icon at least 50x50.
    assets.put(new JSONObject()
        .put("id", ID_MAIN_IMAGE)
        .put("required", 1)
        .put("img", new JSONObject().put("type", IMG_MAIN)
            .put("wmin", 300).put("hmin", 150)));

    assets.put(new JSONObject()
        .put("id", ID_ICON)
        .put("required", 0)
        .put("img", new JSONObject().put("type", IMG_ICON)
            .put("wmin", 50).put("hmin", 50)));

    assets.put(new JSONObject()
        .put("id", ID_BODY)
        .put("required", 0)
        .put("data", new JSONObject().put("type", DATA_DESC).put("len", 200)));

    assets.put(new JSONObject()
        .put("id", ID_CTA)
        .put("required", 0)
        .put("data", new JSONObject().put("type", DATA_CTA).put("len", 25)));

    assets.put(new JSONObject()
        .put("id", ID_SPONSORED)
        .put("required", 0)
        .put("data", new JSONObject().put("type", DATA_SPONSORED).put("len", 25)));

    assets.put(new JSONObject()
        .put("id", ID_RATING)
        .put("required", 0)
        .put("data", new JSONObject().put("type", DATA_RATING)));

    // This inner request is serialised to a string under "request" rather than nested as an
    // object.
    final JSONObject request = new JSONObject();
    request.put("ver", "1.2");
    request.put("context", 1);       // 1 = content centric
    request.put("plcmttype", 1);     // 1 = content in feed / article
    request.put("plcmtcnt", 1);
    request.put("assets", assets);
    // Asks for impression trackers delivered as image pixels, which parse collects from
    // eventtrackers.
    request.put("eventtrackers", new JSONArray().put(new JSONObject()
        .put("event", 1)             // 1 = impression
        .put("methods", new JSONArray().put(1))));

    return new JSONObject()
        .put("ver", "1.2")
        .put("request", request.toString());
  }

  /**
   * Parses a native {@code adm}. Accepts both the bare object and the
   * {@code {"native": ...}} wrapper variant.
   */
  public static ObyrNative parse(final String adm) throws JSONException {
    // adm must be non-null, and invalid JSON throws JSONException. When a "native" key is present
    // it must hold an object, or getJSONObject throws.
    JSONObject n = new JSONObject(adm.trim());
    if (n.has("native")) {
      n = n.getJSONObject("native");
    }

    final ObyrNative ad = new ObyrNative();

    // Entries that are missing or are not objects are skipped.
    final JSONArray assets = n.optJSONArray("assets");
    if (assets != null) {
      for (int i = 0; i < assets.length(); i++) {
        final JSONObject asset = assets.optJSONObject(i);
        if (asset == null) {
          continue;
        }
        ad.readAsset(asset);
      }
    }

    final JSONObject link = n.optJSONObject("link");
    if (link != null) {
      // clickUrl stays null when link has no url.
      ad.clickUrl = link.optString("url", null);
      addAll(ad.clickTrackers, link.optJSONArray("clicktrackers"));
    }

    addAll(ad.impressionTrackers, n.optJSONArray("imptrackers"));

    final JSONArray events = n.optJSONArray("eventtrackers");
    if (events != null) {
      for (int i = 0; i < events.length(); i++) {
        final JSONObject e = events.optJSONObject(i);

        /* Impression events (event 1) delivered as image pixels (method 1)
         * count as impression trackers. */
        if (e != null && e.optInt("event") == 1 && e.optInt("method") == 1) {
          final String url = e.optString("url", "");
          if (!TextUtils.isEmpty(url)) {
            ad.impressionTrackers.add(url);
          }
        }
      }
    }

    return ad;
  }

  /**
   * Picks a field by which object the asset carries, checking title, then img, then data, so an
   * asset holding several uses only the first. A later asset that maps to the same field
   * overwrites the earlier value.
   */
  private void readAsset(final JSONObject asset) {
    final int id = asset.optInt("id", -1);

    final JSONObject title = asset.optJSONObject("title");
    if (title != null) {
      this.title = title.optString("text", null);
      return;
    }

    final JSONObject img = asset.optJSONObject("img");
    if (img != null) {
      final String url = img.optString("url", null);
      // A missing type defaults from the id: id 3 gives icon type 1, and any other id gives main
      // type 3. The image becomes the icon when either its type is 1 or its id is 3, so id 2 with
      // type 1 ends up as the icon.
      int type = img.optInt("type", id == ID_ICON ? IMG_ICON : IMG_MAIN);

      if (type == IMG_ICON || id == ID_ICON) {
        this.iconUrl = url;
      } else {
        this.mainImageUrl = url;
        this.mainImageW = img.optInt("w", 0);
        this.mainImageH = img.optInt("h", 0);
      }
      return;
    }

    final JSONObject data = asset.optJSONObject("data");
    if (data != null) {
      final String value = data.optString("value", null);
      final int type = data.optInt("type", 0);

      // The checks run in this order and the first match wins, so type 2 with id 5 becomes body.
      // Data that matches nothing, such as type 0 with id 9, is ignored.
      if (type == DATA_DESC || id == ID_BODY) {
        this.body = value;
      } else if (type == DATA_CTA || id == ID_CTA) {
        this.callToAction = value;
      } else if (type == DATA_SPONSORED || id == ID_SPONSORED) {
        this.sponsored = value;
      } else if (type == DATA_RATING || id == ID_RATING) {
        try {
          // Rating text that cannot be parsed leaves rating unchanged.
          this.rating = value != null ? Double.parseDouble(value) : null;
        } catch (final NumberFormatException ignore) {
        }
      }
    }
  }

  /** Downloads the main image (and icon, best effort). Blocking. */
  public void loadImages(final Context context, final String userAgent) throws Exception {
    // The title and the main image URL are required; the icon is optional.
    if (TextUtils.isEmpty(title)) {
      throw new Exception("Native ad without title");
    }
    if (TextUtils.isEmpty(mainImageUrl)) {
      throw new Exception("Native ad without main image");
    }

    // download returns null on any failure instead of throwing, which is why null is checked here.
    this.mainImage = download(context, mainImageUrl, userAgent);
    if (this.mainImage == null) {
      throw new Exception("Main image download failed");
    }

    if (!TextUtils.isEmpty(iconUrl)) {
      /* The icon is decorative; never fail the whole ad over it. */
      this.icon = download(context, iconUrl, userAgent);
    }
  }

  /** Main image aspect ratio, or 0 when unknown. */
  public float mainImageAspectRatio() {
    // A decoded 600x300 image gives 2.0. Before decoding, a declared 1200x628 gives about 1.91.
    if (mainImage != null && mainImage.getIntrinsicHeight() > 0) {
      return mainImage.getIntrinsicWidth() / (float) mainImage.getIntrinsicHeight();
    }
    if (mainImageH > 0) {
      return mainImageW / (float) mainImageH;
    }
    return 0;
  }

  private static Drawable download(final Context context, final String url, final String userAgent) {
    // A random name per call keeps concurrent downloads from sharing a file. The finally block
    // deletes the file whether or not decoding worked, because the bitmap is already held in
    // memory.
    final File file = new File(context.getCacheDir(), "obyr_img_" + UUID.randomUUID());

    try {
      ObyrHttp.download(url, file, userAgent, 15000, MAX_IMAGE_BYTES);

      final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
      // Content that cannot be decoded as an image returns null without being logged.
      if (bitmap == null) {
        return null;
      }
      return new BitmapDrawable(context.getResources(), bitmap);
    } catch (final Exception e) {
      Log.w(ObyrHttp.TAG, "Native image failed: " + url, e);
      ObyrDebug.error(null, "Native image failed: " + url, e);
      return null;
    } finally {
      file.delete();
    }
  }

  /**
   * Appends each non-empty entry; a null array adds nothing.
   */
  private static void addAll(final List<String> into, final JSONArray from) {
    if (from == null) {
      return;
    }
    for (int i = 0; i < from.length(); i++) {
      final String url = from.optString(i, "");
      if (!TextUtils.isEmpty(url)) {
        into.add(url);
      }
    }
  }
}
