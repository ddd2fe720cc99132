/*
 * Gets network time over NTP, choosing servers from the default locale's country. A Korean device
 * tries the Korea list in order; any other device tries one regional pool picked by continent.
 * Either path falls back to the global list if its queries fail. Each successful query stores the
 * transmit timestamp, clock offset and delay in fields, so getOffset and getRoundTripDelay report
 * the last successful query and belong after fetchTime.
 */
package my.valvoto;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Locale;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Fetch time from NTP servers.
 */
public class NtpTimeClient {
    /**
     * NTP servers used when the device country is Korea.
     */
    final static String[] KOREA_SERVERS = {
            "time2.kriss.re.kr",
            "asia.pool.ntp.org"
    };

    /**
     * Global NTP servers.
     */
    final static String[] FALLBACK_SERVERS = {
            "pool.ntp.org"
    };

    /**
     * Read once when the class loads, so a later locale change is not seen.
     */
    static String localeCountry = ValvoToUtils.getDefaultLocale().getCountry();

    static String KOREA_COUNTRY = Locale.KOREA.getCountry();

    long offset, delay;
    Long time;
    NTPUDPClient client;

    public NtpTimeClient() {
        this.client = new NTPUDPClient();
        // Milliseconds to wait per query; a Korean device that reaches no server can wait through
        // up to three of these, one per server tried.
        this.client.setDefaultTimeout(3000);
    }

    private void queryServer(String ntpServerAddress) throws IOException {
        final TimeInfo timeInfo = this.client.getTime(InetAddress.getByName(ntpServerAddress));
        // The server's transmit time in Java milliseconds, returned as is, without the offset
        // applied.
        this.time = timeInfo.getMessage().getTransmitTimeStamp().getTime();
        // Must run before offset and delay are read, since it derives them from the packet
        // timestamps.
        timeInfo.computeDetails();
        this.offset = timeInfo.getOffset();
        this.delay = timeInfo.getDelay();
    }

    public long getOffset() {
        return offset;
    }

    public long getRoundTripDelay() {
        return delay;
    }

    public Long fetchTime() {
        // Cleared so that a fetch that fails does not return an earlier result; offset and delay
        // are not cleared.
        time = null;
        try {
            client.open();
            // Query servers near the device's country.
            if (KOREA_COUNTRY.equals(localeCountry)) {
                for(String server : KOREA_SERVERS){
                    try{
                        queryServer(server);
                        return time;
                    } catch(IOException ignored){}
                }
            } else{
                // A continent that matches none of the six codes below skips straight to the
                // global servers.
                String continent = LocaleUtils.getContinent(localeCountry);
                try{
                    if("AF".equals(continent)){
                        queryServer("africa.pool.ntp.org");
                        return time;
                    } else if("NA".equals(continent)){
                        queryServer("north-america.pool.ntp.org");
                        return time;
                    } else if("OC".equals(continent)){
                        queryServer("oceania.pool.ntp.org");
                        return time;
                    } else if("AS".equals(continent)){
                        queryServer("asia.pool.ntp.org");
                        return time;
                    } else if("EU".equals(continent)){
                        queryServer("europe.pool.ntp.org");
                        return time;
                    } else if("SA".equals(continent)){
                        queryServer("south-america.pool.ntp.org");
                        return time;
                    }
                }catch(IOException ignored){}
            }

            // Try global servers instead.
            for(String server: FALLBACK_SERVERS){
                try{
                    queryServer(server);
                    return time;
                } catch(IOException ignored){}
            }
        }
        catch (SocketException ignore) {}
        finally {
            // Runs on every early return inside the loops as well.
            client.close();
        }

        return time;
    }
}
