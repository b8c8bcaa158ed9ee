package io.swagger.client;

import java.util.List;

/**
 * Query values that carry a list.
 */
public class CollectionFormats {

    /**
     * A list sent as one comma-separated value: Retrofit writes a query parameter with toString,
     * so [1, 2, 3] goes out as "1,2,3".
     */
    public static class CSVParams {
        protected List<String> params;

        public CSVParams(List<String> params) {
            this.params = params;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (params != null) {
                for (String param : params) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(param);
                }
            }
            return sb.toString();
        }
    }
}
