/*
 * Plain holder for a boost outcome: a success flag, an error code and message, and the deducted,
 * lacking, required and remaining star counts. All fields are public and mutable, and toString
 * prints them all.
 */
package mobi.quarador.music.escapexAPI.result;

public final class BoostResult {
        public String errorMessage;
        public int errorCode;
        public int deductStar;
        public int lackStar;
        public int requiredStar;
        public int remainingStar;
        public boolean responseSuccess;

        @Override
        public final String toString() {
            return "BoostResult{" + "errorMessage='" + errorMessage + '\'' + ", remainingStar=" + remainingStar + ", responseSuccess=" + responseSuccess + ", lackStar=" + lackStar + ", requiredStar=" + requiredStar + ", errorCode=" + errorCode + ", deductStar=" + deductStar + '}';
        }
    }
