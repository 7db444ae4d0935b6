package at.melvenex.super_seth;

import at.melvenex.super_seth.data.ReadPosition;
import at.melvenex.super_seth.io.MutatedGenomeMapper;
import at.melvenex.super_seth.io.OutputWriter;
import at.melvenex.super_seth.util.PropertyReader;
import at.melvenex.util.Pair;
import at.melvenex.util.PropertyLogger;
import at.melvenex.util.io.GenomeMapper;
import at.melvenex.util.io.Parser.Direction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.LongBuffer;
import java.util.Random;

/**
 * Adds mutations to a reference genome and sequencing errors to reads. Every emitted base is
 * written together with a position entry.
 */
public class Mutator 
{
	// denotes how many of the generated mutations are mismatches (the rest are indels)
	public static final double mismatchRatio = 0.91;

	/**
	 * The generator is shared and unseeded, so runs are not reproducible and all instances draw
	 * from one stream.
	 */
	public static Random rand = new Random();

	/**
	 * Case is kept. Any other character, such as 'N', comes back unchanged.
	 */
	public static char complement ( char base ) 
	{
		switch ( base ) 
		{
		case 'A':
			return 'T';
		case 'C':
			return 'G';
		case 'G':
			return 'C';
		case 'T':
			return 'A';
		case 'a':
			return 't';
		case 'c':
			return 'g';
		case 'g':
			return 'c';
		case 't':
			return 'a';
		default:
			return base;
		}
	}
	
	/**
	 * The result is always uppercase. The final 'N' cannot be reached, because nextInt(4) yields
	 * only 0 to 3.
	 */
	public char randomNucleotide()
	{
		int value = rand.nextInt(4);
		switch(value)
		{
			case 0: return 'A';
			case 1: return 'C';
			case 2: return 'G';
			case 3: return 'T';
		}
		return 'N';
	}
	
	/**
	 * Picks one of the three other bases with equal chance, in uppercase even for lowercase input.
	 * Any other character gives 'N'.
	 */
	public char randomTransition ( char orig )
	{
		int value = rand.nextInt(3);
		switch(orig)
		{
			case 'A': case 'a':
			{
				switch(value)
				{
					case 0: return 'C';
					case 1: return 'G';
					case 2: return 'T';
				}
				break;				
			}
			case 'C': case 'c':
			{
				switch(value)
				{
					case 0: return 'A';
					case 1: return 'G';
					case 2: return 'T';
				}
				break;
			}
			case 'G': case 'g':
			{
				switch(value)
				{
					case 0: return 'A';
					case 1: return 'C';
					case 2: return 'T';
				}
				break;
			}
			case 'T': case 't':
			{
				switch(value)
				{
					case 0: return 'A';
					case 1: return 'C';
					case 2: return 'G';
				}
				break;
			}
		}
		return 'N';
	}
	
	
	/**
     * Returns the mutation rate raised by 0.01 for each preceding repeated base,
     * as long as the raised rate does not exceed 0.05 before the next step.
     */
	private double checkRepeatPowerup( double slidingMutationRate, MutatedGenomeMapper genome, long startPosition, long pos ) throws Exception
	{
		double powerup = slidingMutationRate;
		// On a backward read pos is never above startPosition, so the rate is returned unchanged.
		while (pos>startPosition && genome.get(pos) == genome.get(pos-1) && powerup<=0.05)
		{
			powerup = powerup + 0.01;
			pos--;
		}
		return powerup;		
	} 
	
	/**
	 * Computes the length of the first sequence in the given file.
	 */
	public long getSeqLength( File refFile ) throws IOException
	{
		//read input sequence
		long length = 0;

		// Only the sequence after the first '>' is counted, and reading stops once a second header
		// is seen. Without any header the result is 0. For example, lines ">a", "ACGT", "AC", ">b"
		// give 6.
		int seqNr = 1;
		BufferedReader reader = new BufferedReader( new FileReader( refFile ) );
		String line=null;
		int curSeq = 0;                
		while ((line = reader.readLine())!=null && curSeq<=seqNr) 
		{
			if (line.length()>0) 
			{
				if (line.charAt(0)=='>') 
					curSeq++;
				else if (seqNr == curSeq)
					length += line.length();
			}
		}
		reader.close();
		return length;
	}
	
	

	/**
	 * Mutates given genome and saves it.
	 * Returns the insertion flag and the length of the mutated genome.
	 */
	public final Pair<Long,Long> mutateSequenceUniformly( File refSeq, File refMutSeq, File refMutSeqInt, final long fileLength, final boolean print ) throws Exception
	{
		int mismatchCounter = 0;
		int indelCounter = 0;
		long insertFlag = -1;
		long mutatedGenomeLength = 0;
		// This counts reference bases consumed, including deleted ones. The offset file therefore
		// holds reference positions and skips the deleted ones.
		long mutatedGenomePosition = 0;
		double mutRateGenome = PropertyLogger.getInstance().getMutationRate();
		
		GenomeMapper genome = new GenomeMapper(PropertyReader.getInstance().getMaxBuffSize());
		OutputWriter mutatedGenome = new OutputWriter(refMutSeq, false);
		OutputWriter mutatedGenomeInt = new OutputWriter(refMutSeqInt, false);
		
		try
		{
			// For example, fileLength 1000 gives -1010. Mismatch entries are negated reference
			// positions below fileLength, so they never reach this value.
			insertFlag = -(fileLength+10);
			/*
			 * Inserted bases are marked in the offset file by a fixed negative position after the end of the sequence.
			 * Mismatches are written as the negated position.
			 */
		
			mutatedGenome.init();
			mutatedGenomeInt.init();
			genome.init(refSeq);
		
			// write header
			long position = 0;
			mutatedGenome.write(genome.getHeader());
			mutatedGenome.newLine();
			

			
			// position is not reset between mapping rounds, so the inner loop continues from where
			// the previous round stopped.
			while ( genome.mapNext(position) )
			{
				for ( ; position < genome.getBuflen() ; position++)
				{
					// Any '>' after the header means a second record.
					if ( genome.get(position) == '>' )
					{
						throw new Exception("Multi fasta files not supported as input.");
					}
					else if ( genome.get(position) != '\n' )
					{
						double p = rand.nextDouble();
						if  (p <= mutRateGenome) // mutate
						{ 
							//decide whether it is mismatch or indel
							p = rand.nextDouble();
							if (p>mismatchRatio) 
							{ 
								// indel
								// decide whether insert or delete
								indelCounter++;
								if (rand.nextBoolean()) 
								{                            
									// insert 
									mutatedGenome.write(randomNucleotide());
									// The random base comes first and carries the insert flag. The
									// original base follows with its own position.
									mutatedGenomeInt.write(insertFlag);
									
									mutatedGenome.write(genome.get(position));
									mutatedGenomeInt.write(mutatedGenomePosition);
									mutatedGenomeLength += 2;
								} 
								else 
								{ 
									// delete
									// don't write current base at this position
								} 
							} 
							else 
							{ 
								// mismatch == (!= indel)
								mismatchCounter++;
								
								char base = genome.get(position);
								mutatedGenome.write(randomTransition(base));
								mutatedGenomeInt.write(mutatedGenomePosition * -1);
								mutatedGenomeLength += 1;
							}
						} 
						else 
						{ 
							mutatedGenome.write(genome.get(position));
							mutatedGenomeInt.write(mutatedGenomePosition);
							mutatedGenomeLength += 1;
						}
						// Progress is printed every 100000 positions, as a percentage of
						// fileLength.
						if (position % 100000 == 0 && position>0)
							System.out.print("Progress: " + Math.round((position * 100.0f) / fileLength) + "%\r"); //next processing step in %
						mutatedGenomePosition++;
					}
				}
			}
		}finally{
			genome.close();
			mutatedGenome.close();
			mutatedGenomeInt.close();
		}
		
		if (print)
		{
			System.out.print((mismatchCounter + indelCounter) + " mutations occurred.");
			System.out.print(" (" + mismatchCounter + " mismatches, " + indelCounter + " indels)");
			System.out.println();
		}
		// The length counts only written bases, not the header.
		return new Pair<Long, Long>(insertFlag, mutatedGenomeLength);
    }


	/**
	 * Puts one entry into each of the three buffers per output base, which keeps them aligned. A
	 * read base yields 0 entries (deletion), 1, or 2 (insertion). Returns the emitted length and
	 * the mismatch and indel counts.
	 */
	public Pair<Integer,Pair<Integer,Integer>> mutateRead(MutatedGenomeMapper genome, ReadPosition readPosition, int readLength, long genomeLength, CharBuffer readSequence, LongBuffer refReadInt, LongBuffer denovoReadInt ) throws IOException, Exception
	{
		long startPosition = readPosition.getReadPosition();
		Direction direction = readPosition.getDirection();
		
		int actualReadLength = 0;
		int mismatchCounter = 0;
        int indelCounter = 0;
		double slidingMutationRate = PropertyLogger.getInstance().getReadError();
		double slidingIndelRate = slidingMutationRate;
		int model = 0; // 0=default, 1=increasing, 2=powerup
		int i = 0; 
		
		/*
		 Increasing model: the mutation rate is raised over the last quarter of the read,
		 		           up to a factor 5 at its end.
		 
		 Powerup model: the mutation rate is raised where the preceding bases repeat.
		 */
		
		int threeQuarters = readLength*3/4;
		// For example, readLength 72 gives 54. readLength 3 gives 2, which is replaced by 3, so no
		// position reaches the raised part.
		if ( threeQuarters < 3 ) // no increase for very short reads
			threeQuarters = readLength;
		// i is 0 here, so the per-base factor is 5^(1/readLength). readLength 72 gives about
		// 1.0226.
		double multiplier = Math.pow(5.0, 1.0f/(readLength - Math.abs(i))); //with starting with 1.0f/(i-threeQuarters-1), we would have a too big increase at the three quarter position.
		
		// Testing |i| works for both directions. A backward read walks downward from startPosition
		// and complements each base, which yields the reverse complement.
		while (Math.abs(i)<readLength)
        {
			double p = rand.nextDouble();

			boolean isPowerup = false; // set when a repeat raised the rate
			if ( Math.abs(i) >= threeQuarters && model==1 ) // increasing
				slidingMutationRate = multiplier * slidingMutationRate;

			if ( model==2 ) // powerup detection
				slidingIndelRate = checkRepeatPowerup (slidingMutationRate,genome,startPosition,startPosition + i);
			else
				slidingIndelRate = slidingMutationRate;
			// A raised rate forces any mutation here to be an indel.
			if ( slidingIndelRate != slidingMutationRate )
			{
				isPowerup = true;
			}
			
			if  (p <= slidingIndelRate) // mutate
            { 
				//decide whether it is mismatch or indel
				p = rand.nextDouble();
                if (p>mismatchRatio || isPowerup) 
                { 
                	indelCounter++;
                    // indel
                    // decide whether insert or delete
                    if (rand.nextBoolean()) 
                        { // insert
                                // The inserted base repeats the preceding genome base, which
                                // lengthens the repeat.
                                if ( isPowerup ) // mutation triggered powerup
                                        readSequence.put(getBase(genome.get(startPosition + i-1),direction));
                                else // randomly occurred indel 
                                        readSequence.put(randomNucleotide());
                                
                                // This is the same insertion marker as in mutateSequenceUniformly,
                                // based on genomeLength.
                                refReadInt.put(-(genomeLength+10));
                                denovoReadInt.put(-(genomeLength+10));
                                actualReadLength += 1;

                                readSequence.put(getBase(genome.get(startPosition + i),direction));
                                refReadInt.put(genome.getLong(startPosition + i));
                                denovoReadInt.put(startPosition + i);
                                actualReadLength += 1;
                        } else { // delete
                                // don't write current base at this position
                        }
                } else { // mismatch
                	mismatchCounter++;
                    readSequence.put(randomTransition(getBase(genome.get(startPosition + i),direction)));
                    // -Math.abs keeps the mismatch entry negative even if the stored value is
                    // already negative.
                    refReadInt.put( -Math.abs(genome.getLong(startPosition + i)));
                    denovoReadInt.put( -(startPosition + i));
                    actualReadLength += 1;
                }
            } else { // no mutation, simply copy
                    readSequence.put(getBase(genome.get(startPosition + i),direction));
                    refReadInt.put(genome.getLong(startPosition + i));
                    denovoReadInt.put(startPosition + i);
                    actualReadLength += 1;
            }

            i = readPosition.getDirection() == Direction.forward ? i+1 : i-1;
        }
		return new Pair<Integer, Pair<Integer,Integer>>(actualReadLength, new Pair<Integer, Integer>(mismatchCounter,indelCounter));
	}

	
	/**
	 * Backward reads are complemented here. The reversal comes from walking i downward.
	 */
	private char getBase( char base, Direction direction ) 
	{
        if ( direction ==  Direction.backward )
            return complement(base);
        return base;
    } 
    
}
