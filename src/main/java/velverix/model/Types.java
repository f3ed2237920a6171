package velverix.model;

public class Types {

    public static final class UrlTypes {

        /**
         * The codes run from 0 to 2, and 0 marks no URL type.
         */
        public enum UrlType {
            NO_UrlType(0),
            GET_UrlType(1),
            POST_UrlType(2);

            private final int code;

            UrlType(int code)
            {
                this.code = code;
            }

            public int getCode()
            {
                return code;
            }
        }
    }

    public static final class ApiTypes {
        public enum ApiType {
            NO_APIType(0),
            CMP_REPORTAPI(1),
            FRST_INITIALIZE_API(2);

            private final int code;

            ApiType(int code)
            {
                this.code = code;
            }

            public int getCode()
            {
                return code;
            }
        }
    }


    public static final class NetworkTypes {

        public enum NetworkType {
            NO_NETWORK(0),
            WIFI_NETWORK(1),
            TWOG_NETWORK(2),
            THREEG_NETWORK1(3),
            FOURG_NETWORK1(4);

            private final int code;

            NetworkType(int code)
            {
                this.code = code;
            }

            /**
             * The switch keys on code, not on the constant. A new constant needs a matching case,
             * or it falls through to "Unknown".
             */
            public String getDescription()
            {
                String description;
                switch(this.code) {
                    case 0:
                        description = "No Network";
                        break;
                    case 1:
                        description = "WIFI";
                        break;
                    case 2:
                        description = "2G";
                        break;
                    case 3:
                        description = "3G";
                        break;
                    case 4:
                        description = "4G";
                        break;
                    default:
                        description = "Unknown";
                        break;
                }
                return description;
            }

        }
    }

    public static final class CampaignTypes {

        /**
         * toString returns the short value (for example "viewed"), not the constant name, so
         * valueOf(toString()) fails. The codes go 100–400 for campaign steps, 1000–1001 for
         * feedback and 2001–2003 for push buttons 1 to 3.
         */
        public enum CampaignType {
            CmpTypeReceived("received",100, "Campaign_Received"),
            CmpTypeViewed("viewed",200, "Campaign_Viewed"),
            CmpTypeClicked("clicked",300, "Campaign_Clicked"),
            CmpTypeDeleted("deleted",400, "Campaign_Deleted"),
            CmpTypeRating("rating",1000, "Campaign_Rating"),
            CmpTypeSurvey("survey",1001,"Campaign_Survey"),
            CmpPushTypeBtn1("PushBtn1",2001,"Campaign_PushBtn1"),
            CmpPushTypeBtn2("PushBtn2", 2002, "Campaign_PushBtn2"),
            CmpPushTypeBtn3("PushBtn3",2003,"Campaign_PushBtn3");

            private final String value;
            private final int code;
            private final String label;

            CampaignType(String value,int code, String label) {
                this.value = value;
                this.code = code;
                this.label = label;
            }

            public int getCode() {
                return code;
            }

            public String getLabel() {
                return label;
            }

            @Override
            public String toString() {
                return this.value;
            }
        }
    }

    public static final class ProfileFields {

        /**
         * toString gives the lower-case key (for example "stepcount"), so valueOf must be given
         * the constant name instead.
         */
        public enum ProfileField {

            GENDER("gender"),
            HEIGHT("height"),
            WEIGHT("weight"),
            INTEREST("interest"),
            ACTIVITY("activity"),
            LOCATION("location"),
            TIME("time"),
            STEPCOUNT("stepcount"),
            EVENTS("events"),
            VARIABLES("variables");

            private final String value;

            ProfileField(String value) {
                this.value = value;
            }

            @Override
            public String toString() {
                return this.value;
            }
        }
    }

    public static final class LocationTypes {

        public enum LocationType {

            HOME("home"),
            OFFICE("office"),
            /**
             * Maps to "transit", not "transport", so the string and the constant name differ.
             */
            TRANSPORT("transit"),
            OTHER("other");

            private final String value;

            LocationType(String value) {
                this.value = value;
            }

            @Override
            public String toString() {
                return this.value;
            }
        }
    }
}
