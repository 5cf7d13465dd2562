/*
 * Measures SM4 encryption and decryption throughput with the same harness shape as the SM3 test.
 * numThread daemon threads loop forever over the enabled operations while the main thread reports
 * rates every five seconds until the run length is reached. The key and a reference ciphertext are
 * prepared once before the threads start and shared by all of them, so every decryption works on
 * the same input. Per-iteration time feeds the shared maxTime and completions feed num, which the
 * reporter drains.
 */
package cfca.sadk.forex.shanghai.perf;

import cfca.sadk.forex.shanghai.ShangHaiForexUtil;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public final class SM4PerfTest {

    /**
     * Running maximum over all workers in nanoseconds, kept with accumulateAndGet and never
     * cleared between reports.
     */
    static final AtomicLong maxTime = new AtomicLong();

    /**
     * Completions since the last report; reset to zero by the reporter's getAndSet.
     */
    static final AtomicLong num = new AtomicLong();

    public static void main(final String[] args) throws Exception {
        System.err.println("Commands: <numThread> <seconds> <dataLength> <1|2> <delay>");

        final long numThread = args.length > 0 ? Integer.parseInt(args[0]):  64;
        final long seconds = args.length > 1 ? Integer.parseInt(args[1]) : 30;
        final long dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 4096;
        // The default 15 has bits 0 and 1 set, so both operations run; only those two bits are
        // tested and higher bits are ignored.
        final long operations = args.length > 3 ? Integer.parseInt(args[3]) : 15;
        // delay is given in milliseconds and compared against nanoseconds
        final long delay = (args.length > 4 ? Integer.parseInt(args[4]) : 5000) * 1000000L;

        // e.g. operations=1 times encryption alone, 2 decryption alone.
        final boolean testSM4Encrypt = (0x01 & operations) == 0x01;
        final boolean testSM4Decrypt = (0x02 & operations) == 0x02;

        /* INIT*/
        final char[] values = new char[(int)dataLength];
        for(int i = 0; i < values.length; i++)
        {
        	values[i] = 'a';
        }
        final String sourceMessage = new String(values);
        // The key is the SM3 hash of a fixed string, so every run and every thread use the same
        // key text.
        final String hexKey = ShangHaiForexUtil.SM3HashMessage("TESTING", null);
        // Encrypting once up front gives decryption workers a ciphertext that matches hexKey,
        // whether or not encryption is enabled.
        final String base64EncryptMessage = ShangHaiForexUtil.SM4EncryptMessage( sourceMessage, hexKey );

        Thread[] testThreads = new Thread[(int)numThread];
        for(int i = 0; i < testThreads.length; i++)
        {
        	testThreads[i] = new Thread(new Runnable(){
				public void run() {
					while( true )
            		{
            			try
                		{
                			// timer1 splits the iteration so a slow-iteration log can show
                			// encryption and decryption times separately.
                			long timer0 = System.nanoTime();
                			if( testSM4Encrypt )
                			{
	            				ShangHaiForexUtil.SM4EncryptMessage( sourceMessage, hexKey );
                			}
	            			long timer1 = System.nanoTime();
	            			if( testSM4Decrypt )
	            			{
	            				ShangHaiForexUtil.SM4DecryptMessage( base64EncryptMessage, hexKey );
	            			}
	            			long timer2 = System.nanoTime();
                			long max = timer2 - timer0;
                			maxTime.accumulateAndGet( max, Math::max );
                			// Only iterations above delay are logged; with the default 5000 ms,
                			// exactly 5,000,000,000 ns is not logged.
                			if( max > delay )
                			{
                				StringBuffer message = new StringBuffer();
                				message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                				message.append(" maxTime=").append( max );
                				message.append( "(" );
                				message.append(", T1SM4Enc=" ).append( timer1 - timer0 );
                				message.append( ", T2SM4Dec=" ).append( timer2 - timer1 );
                				message.append( ")" ).append("nanosesondes" );
                				System.err.println( message );
                			}
                			// An exception from either call skips this count and the maxTime
                			// update, so failures lower the reported rate instead of inflating it.
                			num.incrementAndGet();
                		}
                		catch(Exception e)
                		{
                			e.printStackTrace();
                		}
            		}
				}
        	});
        	// Workers never leave their loop, so daemon status is what lets the process end after
        	// Finished is printed.
        	testThreads[i].setDaemon( true );
        }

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
        	Thread.sleep( 5000 );
        	avgCounter = num.getAndSet( 0 );
        	yTime = System.currentTimeMillis();
        	avgTime = yTime - xTime;
        	xTime = System.currentTimeMillis();

        	allCounter += avgCounter;
        	// The loop ends at the first report whose elapsed time exceeds seconds*1000 ms, so a
        	// run overshoots by part of an interval.
        	allTime = System.currentTimeMillis() - sTime;

        	// e.g. 25,000 completions over 5,001 ms give 1000*25000/5001 = 4999 per second;
        	// integer division truncates.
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
     * Raises data, read as an unsigned integer, to e and then to d modulo n; the result equals the
     * input only for matching exponents and a value below n.
     */
    static final BigInteger testRSA(byte[] data, BigInteger n, BigInteger e, BigInteger d)
    {
    	BigInteger x = new BigInteger(1, data);
    	BigInteger y = x.modPow(e, n);
    	BigInteger z = y.modPow(d, n);
    	return z;
    }
}
