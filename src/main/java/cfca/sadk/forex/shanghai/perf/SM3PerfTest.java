/*
 * Measures SM3 hashing throughput under concurrent load. main reads positional arguments, builds a
 * message of dataLength 'a' characters, and starts numThread daemon threads. Each thread hashes
 * the message in an endless loop, optionally a second time with a certificate read from the
 * embedded SM2 text. Each loop records its elapsed time in the shared maxTime and increments the
 * shared num counter. The main thread wakes every five seconds, drains num, and prints
 * per-interval and cumulative operations per second until the requested seconds have passed.
 */
package cfca.sadk.forex.shanghai.perf;

import cfca.sadk.forex.shanghai.ShangHaiForexUtil;
import cfca.sadk.util.CertUtil;
import cfca.sadk.x509.certificate.X509Cert;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public final class SM3PerfTest {

    static final String sm2FileText =
            "MIIDfAIBATBHBgoqgRzPVQYBBAIBBgcqgRzPVQFoBDDYQoRRu6L+lmHg0SOynJgW0OzlRPkNcY0Js9nnKMnl/4ahDJu0DA72iFLsTdIYftYwggMsBgoqgRzPVQYBBAIBBIIDHDCCAxgwggK9oAMCAQICBTABAnExMAwGCCqBHM9VAYN1BQAwKzELMAkGA1UEBhMCQ04xHDAaBgNVBAoME0NGQ0EgU00yIFRFU1QgT0NBMjEwHhcNMTUwNDAxMDI0NzI4WhcNMTYwNDAxMDI0NzI4WjB0MQswCQYDVQQGEwJDTjENMAsGA1UECgwEQ01CQzESMBAGA1UECwwJQ01CQ19EQ01TMRUwEwYDVQQLDAxJbmRpdmlkdWFsLTExKzApBgNVBAMMIjAzMDVAMDk0NTkxNDM2MTc5MjY0M0B1c2VyMTE1ODI1QDEwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAARD8XhkCu3ngLY6ojk6nWfPEAqd6vcttD92gaaOGcKfAtKRwtfxkdw5Z6EZ/T4CkrsZVkKQqFnC4J3h3g8UjeJMo4IBgTCCAX0wHwYDVR0jBBgwFoAU4n62ELuU6xXmrtEVCv/o16BXOZ0wSAYDVR0gBEEwPzA9BghggRyG7yoCAjAxMC8GCCsGAQUFBwIBFiNodHRwOi8vd3d3LmNmY2EuY29tLmNuL3VzL3VzLTEzLmh0bTCBzgYDVR0fBIHGMIHDMIGToIGQoIGNhoGKbGRhcDovLzIxMC43NC40MS4xNjE6Mzg5L2NuPWNybDI1LE9VPVNNMixPVT1DUkwsTz1DRkNBIFNNMiBURVNUIE9DQTIxLEM9Q04/Y2VydGlmaWNhdGVSZXZvY2F0aW9uTGlzdD9iYXNlP29iamVjdGNsYXNzPWNSTERpc3RyaWJ1dGlvblBvaW50MCugKaAnhiVodHRwOi8vMjEwLjc0LjQxLjg3L0NSTC9TTTIvY3JsMjUuY3JsMAsGA1UdDwQEAwID6DAdBgNVHQ4EFgQUVnCnXmNxFTBEckbZvMae92RwPaAwEwYDVR0lBAwwCgYIKwYBBQUHAwIwDAYIKoEcz1UBg3UFAANHADBEAiA7UhQYFiRFVmM6qBQP6VdYf2Itd8/qqcJgajy1cKIc1AIgIbHXJ5jQG2OxMZKKMbGxnpVkbQPzS6o6oMmEiQH3s1Y=";

    static final String sm2FilePass =
            "<SM2_FILE_PASSWORD>";

    /**
     * Largest single-iteration time in nanoseconds seen by any worker since start;
     * accumulateAndGet keeps concurrent updates from losing a larger value, and it is never reset
     * between reports.
     */
    static final AtomicLong maxTime = new AtomicLong();

    /**
     * Iterations completed since the last report; workers increment it and the main loop swaps it
     * back to zero with getAndSet, so each completion is counted in one interval only.
     */
    static final AtomicLong num = new AtomicLong();

    public static void main(final String[] args) throws Exception {
        System.err.println("Commands: <numThread> <seconds> <dataLength> <1|2> <delay>");

        // Parsed once before any thread starts and captured by every worker, so all threads hash
        // against the same certificate object.
        final X509Cert x509Cert = CertUtil.getCertFromSM2(sm2FileText.getBytes());

        // Arguments are positional; a missing one takes the default shown, and a non-integer one
        // makes parseInt throw before any thread runs.
        final long numThread = args.length > 0 ? Integer.parseInt(args[0]):  64;
        final long seconds = args.length > 1 ? Integer.parseInt(args[1]) : 30;
        final long dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 4096;
        final long operations = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        // delay is given in milliseconds and compared against nanoseconds
        final long delay = (args.length > 4 ? Integer.parseInt(args[4]) : 5000) * 1000000L;

        // operations is a bit mask: bit 0 enables the plain hash and bit 1 the certificate hash;
        // e.g. 3 runs both per iteration, 2 only the second, and 0 runs neither so only timing
        // overhead is measured.
        final boolean testHashsm3 = (0x01 & operations) == 0x01;
        final boolean testHashsm3ZExt = (operations & 0x02) == 0x02;

        final char[] values = new char[(int)dataLength];
        for(int i = 0; i < values.length; i++)
        {
        	values[i] = 'a';
        }
        // The content is fixed, so only its length varies the workload.
        final String message = new String(values);

        Thread[] testThreads = new Thread[(int)numThread];
        for(int i = 0; i < testThreads.length; i++)
        {
        	testThreads[i] = new Thread(new Runnable(){
				public void run() {
					while( true )
            		{
            			try
                		{
                			// Three timestamps bracket the two optional calls so the
                			// slow-iteration log can split the total into each call's share; a
                			// disabled call leaves its share near zero.
                			long timer0 = System.nanoTime();

            				if( testHashsm3 )
            				{
	            				ShangHaiForexUtil.SM3HashMessage( message, null );
            				}

                			long timer1 = System.nanoTime();

            				if( testHashsm3ZExt )
            				{
	            				ShangHaiForexUtil.SM3HashMessage( message, x509Cert );
            				}

                			long timer2 = System.nanoTime();

                			long max = timer2 - timer0;
                			maxTime.accumulateAndGet( max, Math::max );

                			// Only iterations slower than delay are logged; with the default 5000
                			// ms threshold, an iteration of 6,000,000,000 ns prints a line with
                			// both partial times.
                			if( max > delay )
                			{
                				StringBuffer message = new StringBuffer();
                				message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                				message.append(" maxTime=").append( max );
                				message.append( "(" );
                				message.append(", T1SM3=" ).append( timer1 - timer0 );
                				message.append( ", T2SM3ZExt=" ).append( timer2 - timer1 );
                				message.append( ")" ).append("nanosesondes" );
                				System.err.println( message );
                			}

                			// Counted once per iteration whichever calls ran; an exception from
                			// either call jumps to the catch before this line and before maxTime
                			// is updated, so failed iterations are neither counted nor timed.
                			num.incrementAndGet();
                		}
                		catch(Exception e)
                		{
                			// The error is printed and the loop continues, so a call that keeps
                			// failing floods stderr rather than stopping the thread.
                			e.printStackTrace();
                		}
            		}
				}
        	});
        	// Daemon status lets the JVM exit when main returns, even though run never leaves its
        	// loop.
        	testThreads[i].setDaemon( true );
        }

        // sTime anchors the cumulative rate and xTime the start of the current interval; both are
        // taken before the threads start, so the first interval includes thread start-up.
        long sTime = System.currentTimeMillis();
        long xTime = System.currentTimeMillis();

        for(int i = 0; i < testThreads.length; i++)
        {
        	testThreads[i].start();
        }

        long yTime = System.currentTimeMillis();

        long allCounter = 0;
        long avgCounter = 0;
        long avgTime = 0;
        long allTime = 0;

        do
        {
        	// One report per five-second sleep; the body runs at least once even if seconds is
        	// zero.
        	Thread.sleep( 5000 );
        	avgCounter = num.getAndSet( 0 );
        	yTime = System.currentTimeMillis();
        	avgTime = yTime - xTime;
        	xTime = System.currentTimeMillis();

        	allCounter += avgCounter;
        	// allTime also drives the exit test, so the run stops at the first report whose
        	// elapsed time exceeds seconds*1000 ms and can overshoot by part of an interval.
        	allTime = System.currentTimeMillis() - sTime;

        	// Rates are operations per second from milliseconds: e.g. 40,000 iterations over 5,002
        	// ms give 1000*40000/5002 = 7996 after integer division; each interval spans at least
        	// the sleep, so neither divisor is zero.
        	long avg = 1000 * avgCounter / avgTime;
            long all = 1000 * allCounter / allTime;

            StringBuffer text = new StringBuffer();
            text.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            text.append(" commands=").append(Arrays.asList(args));
            text.append(", numThread=" ).append( numThread );
        	text.append( ", seconds=" ).append( seconds );
        	text.append( ", dataLength=" ).append( dataLength );
        	text.append( ", operations=" ).append( operations );
        	text.append( ", maxTime=" ).append( maxTime );
        	text.append(", AVG-TPS=");
        	text.append( avg );
            text.append("(").append( avgCounter );
            text.append(",").append( avgTime );
            text.append(")");

            text.append(", ALL-TPS=");
        	text.append( all );
            text.append("(").append( allCounter );
            text.append(",").append( allTime );
            text.append(")");

            System.err.println( text );
        } while( allTime <= seconds * 1000);

        System.err.println("Finished");
    }

    /**
     * Treats data as an unsigned integer, raises it to e then to d modulo n, and returns the
     * result; it equals the input only when e and d are matching exponents for n and the value is
     * below n.
     */
    static final BigInteger testRSA(byte[] data, BigInteger n, BigInteger e, BigInteger d)
    {
    	BigInteger x = new BigInteger(1, data);
    	BigInteger y = x.modPow(e, n);
    	BigInteger z = y.modPow(d, n);
    	return z;
    }
}
