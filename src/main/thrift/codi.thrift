// Types and service shared by the app and the offer server, as the app's callers use them.
// Offer_Icon mirrors the field ids and types of the committed com/belnelor/gen/Offer_Icon.java,
// which is the copy that the app compiles.
namespace java com.belnelor.gen

struct DateTime {
  1: i32 year,
  2: i8 month,
  3: i8 date,
  4: i8 hours,
  5: i8 minutes
}

struct Geolocation {
  1: double lat,
  2: double lon
}

enum Gender {
  MALE = 0,
  FEMALE = 1,
  DECLINE = 2
}

enum HeardConnType {
  WIFI = 0,
  GPRS = 1,
  EDGE = 2,
  UMTS = 3,
  OTHER = 4
}

struct Category {
  1: string category_id,
  2: string descr,
  3: bool selected
}

struct Offer_Icon {
  1: string offer_id,
  2: string company,
  3: string title,
  4: string text,
  5: DateTime effective,
  6: DateTime expires,
  7: string thumb_url,
  8: string link_url,
  9: list<string> categories,
  10: list<string> groups,
  11: bool opened,
  12: i32 offer_code,
  13: DateTime heard_time,
  14: string icon_url,
  15: string image_32_hires_url,
  16: string image_43_lores_url,
  17: string image_43_hires_url,
  18: string barcode
}

service WhimBeamMobileClient {
  string signup(1: string email, 2: string device_id, 3: list<string> groups, 4: Geolocation geoloc,
                5: DateTime dob, 6: Gender gender, 7: string zipcode),
  string signin(1: string email, 2: string password),
  bool heard(1: string session_token, 2: i32 offer_code, 3: string device_id, 4: DateTime heard_time,
             5: i16 heard_duration, 6: double signal_strength, 7: HeardConnType conn_type,
             8: Geolocation geoloc, 9: i16 num_codes, 10: string accelerometer),
  i32 get_num_offers(1: string session_token),
  list<Offer_Icon> get_offers(1: string session_token, 2: i16 num_offers, 3: i16 start),
  list<Offer_Icon> get_precache_offers(1: string session_token),
  bool ackdownload(1: string session_token, 2: string device_id, 3: list<string> offer_ids, 4: bool success),
  bool deleteoffer(1: string session_token, 2: string offer_id),
  void openedoffer(1: string session_token, 2: string offer_id),
  list<Category> get_categories_language(1: string session_token, 2: string language),
  bool set_categories(1: string session_token, 2: list<string> category_ids)
}
