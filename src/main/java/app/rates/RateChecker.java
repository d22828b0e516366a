/*
 * Contract for rate lookups: an implementation checks a number when asked and reports RateInfo
 * values to registered Listener objects.
 */
package app.rates;

import android.content.Context;

public interface RateChecker {
	class RateInfo {
		public final String destination;
		public final String rate;
		public final String smsRate;
		public final String duration;
		public final String prefix;

		/**
		 * All arguments are Strings passed by position, so a swapped order still compiles; smsRate
		 * comes third, before duration and prefix.
		 */
		public RateInfo(String destination, String rate, String smsRate,
						String duration, String prefix) {
			this.destination = destination;
			this.rate = rate;
			this.duration = duration;
			this.prefix = prefix;
			this.smsRate = smsRate;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("RateInfo [");

			// The labels carry an m prefix that the field names lack.
			b.append("mDestination=").append(destination).append(", ");
			b.append("mRate=").append(rate).append(", ");
			b.append("mSmsRate=").append(smsRate).append(", ");
			b.append("mDuration=").append(duration).append(", ");
			b.append("mPrefix=").append(prefix);

			b.append("]");
			return b.toString();
		}
	}

	interface Listener {
		void onRateInfo(RateInfo rateInfo, String phone);
	}


	void addListener(Listener l);

	void checkRate(Context context, String param1, String param2, String param3);

	void removeListener(Listener l);
}
