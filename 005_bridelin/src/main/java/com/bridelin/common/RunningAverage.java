package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

/**
 * This calculates the average of a list of numbers.  It does the calculation in such a way
 * that no overflows should ever occur when running long, even when processing an unusually
 * large sample size.  The numbers may be added at arbitrary times, so this can be used e.g.
 * to calculate the average response time for a certain kind of Bridelin Server request.
 */
public class RunningAverage
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/RunningAverage.java#16 $");
    }

    /**
     * The first sample fills average, minimum and maximum; later samples update the mean in place
     * without keeping a sum.
     */
    public synchronized void addSample(double p_sample)
    {
        if (m_noSamples)
        {
            m_avg = p_sample;
            m_min = p_sample;
            m_max = p_sample;
            m_noSamples = false;
        } else
        {
            if (p_sample < m_min) m_min = p_sample;
            if (p_sample > m_max) m_max = p_sample;
            if (m_sampleNum == Long.MAX_VALUE)
            {
                // shrink avg\sampleNum by 1/2^1
                // this will prevent overflows when we add new values
                // and will conveniently simplify the new calculation below
                m_avg /= 2;
                m_sampleNum /= 2;
            }
            double l_denominator = 1.0 / m_sampleNum;
            m_avg += (p_sample * l_denominator);
            // With n samples and mean a, this gives (a + x/n) / ((n+1)/n) = (n*a + x)/(n+1); for
            // a=4, n=2 and x=7 the result is 5.
            m_avg /= ((m_sampleNum + 1) * l_denominator);
        }
        m_sampleNum++;
    }

    public void addSample(long p_sample)
    {
        addSample((double) p_sample);
    }

    public synchronized double getAverage()
    {
        // The message string is the only context the exception gives.
        if (m_noSamples) throw new IllegalStateException("RunningAverage:64");
        return m_avg;
    }

    public synchronized double getMinimum()
    {
        if (m_noSamples) throw new IllegalStateException("RunningAverage:67");
        return m_min;
    }

    public synchronized double getMaximum()
    {
        if (m_noSamples) throw new IllegalStateException("RunningAverage:78");
        return m_max;
    }

    /**
     * Not synchronized, and it reports the halved count once Long.MAX_VALUE has been reached.
     */
    public long getApproximateSampleSize()
    {
        return m_sampleNum;
    }

    private long m_sampleNum = 0;
    private double m_avg = 0;
    private double m_max = 0;
    private double m_min = 0;
    private boolean m_noSamples = true;
}
