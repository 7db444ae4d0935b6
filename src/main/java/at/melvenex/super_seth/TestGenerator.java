package at.melvenex.super_seth;

import at.melvenex.super_seth.data.ReadPosition;
import at.melvenex.super_seth.io.FilePositionParser;
import at.melvenex.super_seth.io.MutatedGenomeMapper;
import at.melvenex.super_seth.io.OutputWriter;
import at.melvenex.super_seth.util.PropertyReader;
import at.melvenex.util.ComparablePair;
import at.melvenex.util.EvaluationList;
import at.melvenex.util.Pair;
import at.melvenex.util.PropertyLogger;
import at.melvenex.util.exceptions.OutputException;
import at.melvenex.util.io.ByteArrayUtils;
import at.melvenex.util.io.GenomeMapper;
import at.melvenex.util.io.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestGenerator {
	
	/**
	 * Reads with this many N's or more are discarded, so zero or one N is kept.
	 */
	private static final int MAX_N_COUNT = 2;
	
	private Mutator mutator;
	
	private CharBuffer readSequence;
	private LongBuffer refReadInt;
	private LongBuffer denovoReadInt;
	
	private int readMismatches;
	private int readIndels;
	
	private PropertyLogger logger;
	
	final boolean allowReverse = false;
	
	public TestGenerator(){
		this.mutator = new Mutator();
		this.readSequence = CharBuffer.allocate(1);
		this.refReadInt =  LongBuffer.allocate(1);
		this.denovoReadInt = LongBuffer.allocate(1);
		this.readMismatches = 0;
		this.readIndels = 0;
		this.logger = PropertyLogger.getInstance();
	}
	
	/*
	 * Mutate sequence according to settings and then generate reads.
	 */
	public void generateTest(int readLength, int coverage, File refSeq) throws Exception{
		// mutate sequence
		System.out.println("Mutating reference sequence...");
		// Holds the unfiltered integer sequence. It is deleted after the insert flags are
		// replaced.
		File tempMutSeqInt = new File(logger.getRefMutSeqIntPath()+"_temp");
		long fileLength = mutator.getSeqLength(refSeq);
		System.out.println("Sequence length: "+fileLength);
		// The value mutateSequenceUniformly must return as its insert flag; for example, a
		// sequence length of 1000 gives -1010. Any other value aborts the run.
		long insertFlag = (fileLength + 10)*-1;
		long genomeLength = -1;
		Pair<Long, Long> lengthResults;
		lengthResults = mutator.mutateSequenceUniformly(refSeq, new File(logger.getRefMutSeqPath()), 
				tempMutSeqInt, fileLength, true);
		if(insertFlag != lengthResults.getFirst()){
			throw new OutputException("Indel flags corrupt.");
		}
		genomeLength = lengthResults.getSecond();
		// replace flag for insert position with unique reserved value
		System.out.println("Filtering insert positions...");
		replaceMutatedRefInsertFlags(new File(logger.getRefMutSeqIntPath()), tempMutSeqInt, insertFlag, genomeLength);
		
		// write reference length to log
		PropertyLogger.getInstance().logReferenceLength(genomeLength);
		
		// generate reads
		System.out.println("Generating reads...");
        // The reads are generated only after the filtered integer file has been written, since
        // they map that file.
        int readNumber = generateReads(genomeLength, readLength, coverage);
		PropertyLogger.getInstance().logReadNumber(readNumber);
	}
	
	
	/* Generate random reads and write them to file.
	 */
	private int generateReads(long genomeLength, int readLength, int coverage) throws Exception{
		int readCount = 0;
		// init buffers
		this.readSequence = CharBuffer.allocate(readLength*2);
		this.refReadInt = LongBuffer.allocate(readLength*2);
		this.denovoReadInt = LongBuffer.allocate(readLength*2);

		File refMutSeq = new File(logger.getRefMutSeqPath());
		File refMutSeqInt = new File(logger.getRefMutSeqIntPath());
		
		// compute number of required reads
		int readNumber = Math.round(genomeLength * 1.0f / readLength * coverage * 1.0f);
		System.out.println("Reads required: " + readNumber);		
		
		// create reads
		
		List<ReadPosition> readPositions = createReadPositions(
				new GenomeMapper(PropertyReader.getInstance().getMaxBuffSize()),  
				refMutSeq, genomeLength, readLength, readNumber);
		System.out.println("Reads created: "+readPositions.size());
		
		// init readers/writers
		MutatedGenomeMapper mutatedGenome = new MutatedGenomeMapper(
				refMutSeqInt, PropertyReader.getInstance().getMaxBuffSize());		
		OutputWriter readWriterFirst = new OutputWriter(new File(logger.getRefReadsPath()), false);
		OutputWriter readWriterSecond = null;
		if(logger.getInsertSizeMax() > 0){
			readWriterSecond = new OutputWriter(new File(logger.getRefReadsMatePath()), false);
		}
		OutputWriter readIntWriter = new OutputWriter(new File(logger.getRefReadsIntPath()), false);
		OutputWriter denovoReadIntWriter = new OutputWriter(new File(logger.getDenovoReadsIntPath()), false);
		OutputWriter covWriter = new OutputWriter(new File(logger.getCoveragePath()), false);
		
		// init
		readWriterFirst.init();
		if(readWriterSecond != null){
			readWriterSecond.init();
		}
		readIntWriter.init();
		denovoReadIntWriter.init();
		covWriter.init();
		mutatedGenome.init(refMutSeq);
		IntBuffer cov = IntBuffer.allocate(PropertyReader.getInstance().getMaxBuffSize());
		
		// write reads to result files
        System.out.println("Writing reads...");
        long mappingOffset = 0;
        // Start with the window at the genome start; it is remapped only forward as sorted reads
        // are processed.
        mutatedGenome.mapNext(mappingOffset);
        for(ReadPosition readPosition:readPositions){
        	OutputWriter readWriter;
        	if(readPosition.getMate() == EvaluationList.Mate.first){
        		readWriter = readWriterFirst;
        	}
        	else{
        		readWriter = readWriterSecond;
        	}
        	
        	// map next part of reference if required
        	long startPosition = readPosition.getOrderingPosition()-readLength;
        	// When a read ends past the mapped window, remap so that the window starts at the
        	// read's start position.
        	if(readPosition.getOrderingPosition() >= mutatedGenome.getBuflen()){
        		// Must run before mappingOffset changes, since it writes counts relative to the
        		// old offset. It then keeps counts from startPosition on for the new window.
        		writeCoverage(covWriter, cov, startPosition, mappingOffset);
        		
        		mappingOffset = startPosition;
                mutatedGenome.mapNext(mappingOffset);
        	}		
    		
        	// write read and position offset to output files
        	writeRead(mutatedGenome, readPosition, 
					readLength, genomeLength, readWriter, readIntWriter, denovoReadIntWriter);
        	
        	// Indexes are relative to mappingOffset. startPosition - mappingOffset + readLength
        	// must stay within the cov capacity (maxBuffSize), or put throws.
        	updateCoverage(cov, startPosition, mappingOffset, readLength);
            printProgress(readCount++, readPositions.size());       	
        }

        System.out.println(readMismatches + readIndels + " mutations occured ("
        		+readMismatches + " mismatches, "
        		+readIndels+ " indels).");

		// write rest of reference to coverage
        writeCoverage(covWriter, cov, genomeLength, mappingOffset);

        // close readers/writers
        readIntWriter.close();
        denovoReadIntWriter.close();
        readWriterFirst.close();
        if(readWriterSecond != null){
        	readWriterSecond.close();
        }
        mutatedGenome.close();
        covWriter.close();
        
        // return number of reads
        return readCount;
	}
	
	private List<ReadPosition> createReadPositions(GenomeMapper genome, 
			File refMutSeq, long genomeLength, int readLength, int readNumber) throws Exception{

		genome.init(refMutSeq);
		List<ReadPosition> readPositions = new ArrayList<ReadPosition>(readNumber);

		while(readPositions.size() < readNumber){
			//  generate random positions 
			List<ReadPosition> tempReadPositions = new ArrayList<ReadPosition>((int)(Math.ceil((readNumber - readPositions.size())/2.0)));
			// Each pass draws half of the reads still missing, rounded up, so at least one per
			// pass. For example, 500 missing gives 250 candidates.
			for(int i = 0; i < (int)(Math.ceil((readNumber - readPositions.size())/2.0)); i++){
				// get position and direction
				Parser.Direction tempDirection = Parser.Direction.forward;
				// Positions lie in [0, genomeLength - readLength). genomeLength equal to
				// readLength gives a zero modulus and throws.
				long tempPosition = Math.abs(Mutator.rand.nextLong()) % (genomeLength - readLength);
				tempReadPositions.add(new ReadPosition(tempPosition, readLength, tempDirection, EvaluationList.Mate.first));
			}
			
			// remove reads containing MAX_N_COUNT or more N's from list
			List<ReadPosition> validReadPositions = new ArrayList<ReadPosition>(readNumber - readPositions.size());
			removeMultipleNReads(genome, readLength, readNumber, 
					readPositions.size(), validReadPositions, tempReadPositions);
			
			// add all reads and create unique id
			for(int i = 0, currentID = readPositions.size(); 
					i < validReadPositions.size(); i++, currentID++){
				validReadPositions.get(i).setId(currentID);
				readPositions.add(validReadPositions.get(i));
			}
		}
		genome.close();
		// Sorting lets the write pass move the mapped window forward only.
		Collections.sort(readPositions);
		return readPositions;
	}

	private int removeMultipleNReads(GenomeMapper genome, int readLength,
			int readNumber, int readCount,
			List<ReadPosition> readPositions, List<ReadPosition>tempReadPositions) throws IOException, Exception {
		
		// Sorted so the window moves forward only. mapNext(0) restarts from the genome start on
		// every pass.
		Collections.sort(tempReadPositions);
		genome.mapNext(0);
		for(int j = 0; j < tempReadPositions.size(); j++){
			
			// get position and direction
			long startPosition = tempReadPositions.get(j).getReadPosition();
			long orderPosition = tempReadPositions.get(j).getOrderingPosition();
			Parser.Direction direction = tempReadPositions.get(j).getDirection();
			
			// map next part of reference if required
			if(orderPosition >= genome.getBuflen() 
					&& !genome.mapNext(orderPosition-readLength)){
				throw new IOException("Couldn't map to position "+(orderPosition-readLength));
			}
			
			// count N's in read
			int nCount = checkNCount(genome, readLength, startPosition, direction);
			 	
			// add position to list if less than MAX_N_COUNT N's in read
			if(nCount < MAX_N_COUNT){
				readCount++;
				readPositions.add(tempReadPositions.get(j));
			}
	
			printProgress(readNumber, readCount, j);
		}
		return readCount;
	}

	/*
	 * Log progress to console
	 */
	private void printProgress(int readNumber, int readCount, int j) {
		// Printed every 1000 candidates as a share of readNumber. '\r' keeps it on one line.
		if(j % 1000 == 0 && j > 0){
			System.out.print("Progress: "+Math.round(readCount*100.0f/readNumber)+"%\r");
		}
	}
	
	/* 
	 * Compute number of N's in read
	 */
	private int checkNCount(GenomeMapper genome, int readLength,
			long startPosition, Parser.Direction direction) throws Exception{
		int i = 0;
		int nCount = 0;
		// Reverse reads walk backwards from startPosition, hence the abs. Counting stops at
		// MAX_N_COUNT because only "at least that many" matters.
		while(Math.abs(i) < readLength){
			if(genome.get(startPosition+i) == 'N'){
				nCount++;
				if(nCount == MAX_N_COUNT){
					break;
				}
			}
			
			if(direction == Parser.Direction.forward){
				i++;
			}
			else{
				i --;
			}
		}
		return nCount;
	}		
	
	
	/*
	 * Extract read, mutate according to settings and write to readWriter 
	 */
	private int writeRead(MutatedGenomeMapper genome, ReadPosition readPosition, int readLength, long genomeLength,
			OutputWriter readWriter, OutputWriter readIntWriter, OutputWriter denovoReadIntWriter) throws Exception{

		Parser.Direction direction = readPosition.getDirection();
				
		// get read info
		String currentID = String.valueOf(readPosition.getId());
		
		// add read pair suffix if read pair
		if(logger.getInsertSizeMax() > 0){
			// The mate suffix uses the same condition that creates readWriterSecond.
			// createReadPositions only makes first mates.
			currentID += "/" + (readPosition.getMate() == EvaluationList.Mate.first ? "1" : "2");
		}
		
		// write fastq read header
		readWriter.write("@"+currentID);
		readWriter.newLine();
		readIntWriter.write("@"+currentID+(direction==Parser.Direction.forward?" +":" -"));
		denovoReadIntWriter.write("@"+currentID+(direction==Parser.Direction.forward?" +":" -"));
		readIntWriter.newLine();
		denovoReadIntWriter.newLine();

		// clear read and offset buffer
		readSequence.clear();
		refReadInt.clear();
		denovoReadInt.clear();

		Pair<Integer, Pair<Integer, Integer>> result = mutator.mutateRead(genome, readPosition, readLength, genomeLength, 
				readSequence, refReadInt, denovoReadInt);
		// Take the length of the mutated read, so the quality line has one ':' per written base.
		readLength = result.getFirst();
		readMismatches += result.getSecond().getFirst();
		readIndels += result.getSecond().getSecond();

		// write read in both versions to readWriters
		readWriter.writeReadSeq(readSequence);
		readIntWriter.writeLongSeq(refReadInt, direction);
		denovoReadIntWriter.writeLongSeq(denovoReadInt, direction);

		// write linebreaks
		readWriter.newLine();
		readIntWriter.newLine();
		denovoReadIntWriter.newLine();
		
		// write placeholder quality scores
		readWriter.write('+');
		readWriter.newLine();
		
		for(int i = 0; i < readLength; i++){
			readWriter.write(':');
		}
	
		// write line break end read
		readWriter.newLine();
		
		return 1;
	}

	/*
	 * Sort reads in file by read number.
	 */
	public void sortFile(String refReadsPath) throws IOException{
		    File refReadsFile = new File(refReadsPath);
		    File refReadsFileTemp = new File(refReadsPath+"_temp");
		    // read file and sort reads
		    MappedByteBuffer buf = null;
		    FileChannel fc = null;
			FileInputStream fin = new FileInputStream(refReadsFile);
			fc = fin.getChannel();
			// A single read-only map holds the whole file, so the size must fit in an int.
			int fileLength = (int)fc.size();
			buf = fc.map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
			List<ComparablePair<Integer, Integer>> reads = new ArrayList<ComparablePair<Integer, Integer>>();
			int lines = 0;
			for(int i = 0; i < fileLength; i++){
				// '@' starting every fourth line marks a record start, since a quality line may also
				// begin with '@'. Records are then ordered by the id parsed after it.
				if(buf.get(i) == '@' && lines % 4 == 0){
					int id = ByteArrayUtils.atoi(buf, i+1, fileLength);
					reads.add(new ComparablePair<Integer, Integer>(id, i));
				}
				if(buf.get(i) == '\n')
					lines++;
			}
			Collections.sort(reads);
			// write sorted file output
			OutputWriter writer = new OutputWriter(refReadsFileTemp, false);
			writer.init();
			for(ComparablePair<Integer, Integer> read : reads){
				// Copy the record's four lines and any bytes after them up to, but not including,
				// the next '@' or the end of the file.
				for(int i = read.getSecond(), recordLines = 0;;i++){
					writer.write((char)buf.get(i));
					if(buf.get(i) == '\n')
						recordLines++;
					if(i+1 >= fileLength || (recordLines >= 4 && buf.get(i+1) == '@')){
						break;
					}
				}
				printProgress(read.getFirst(), reads.size());
			}
	        writer.close();
	        fc.close();
	        // replace sorted file
	        refReadsFileTemp.renameTo(refReadsFile);	
	}
	
	/*
	 * Sort reads in file by read number.
	 */
	public void sortFile_old(String refReadsPath) throws IOException{
		    File refReadsFile = new File(refReadsPath);
		    File refReadsFileTemp = new File(refReadsPath+"_temp");
		    
		    FilePositionParser parser = new FilePositionParser();
		    parser.parse(new File(refReadsPath), PropertyReader.getInstance().getMaxBuffSize());
		    
		    // write sorted file output
		    OutputWriter writer = new OutputWriter(refReadsFileTemp, false);
		    writer.init();
		    
		    MappedByteBuffer buf = null;
		    FileChannel fc = null;
			FileInputStream fin = new FileInputStream(refReadsFile);
			fc = fin.getChannel();
			long fileLength = fc.size();
			buf = fc.map(FileChannel.MapMode.READ_ONLY, 0, (int)fileLength);
			
		    
		    for(ComparablePair<Integer, Pair<Long, Integer>> read : parser.getReadList()){
		    	for(long i = 0; i < read.getSecond().getSecond(); i++){
		    		writer.write((char)buf.get((int) (read.getSecond().getFirst() + i)));
		    	}
		        printProgress(read.getFirst(), parser.getReadList().size());
		    }
		    writer.close();
			fc.close();
	}
	
	/*
	 * Write coverage values of current buffer to coverage file
	 */
	private void writeCoverage(OutputWriter covWriter, IntBuffer cov, long startPosition, long mappingOffset) throws IOException{
		int i = 0;
		// Positions beyond the buffer capacity have no count and are written as 0.
		for(i = 0; i < (startPosition - mappingOffset); i++){
			if(i < cov.capacity()){
				covWriter.write(cov.get(i));
				covWriter.newLine();
			}
			else{
				covWriter.write(0L);
				covWriter.newLine();
			}
		}
		
		// Shift the counts not yet written to the front and zero the freed tail. For example, with
		// offset 0, startPosition 300 and capacity 1000, values 0..299 are written, 300..999 move
		// to 0..699, and 700..999 become 0.
		cov.position(Math.min(i, cov.capacity()));
		cov.compact();
		for(i = cov.position(); i < cov.capacity(); i++){
			cov.put(i,0);
		}
	}
	
	private void updateCoverage(IntBuffer cov,
			long startPosition, long mappingOffset, int readLength) {

		for(int i = (int) (startPosition - mappingOffset); i < (startPosition+readLength - mappingOffset); i++){
			cov.put(i, cov.get(i)+1);
		}
	}	
	
	/*
	 * Replace reserved flag for reference insert by actual long value
	 */
	private void replaceMutatedRefInsertFlags(File refMutSeqInt, File tempMutSeqInt, long insertFlag,
			long genomeLength) throws IOException {
		// write intermediate output
	    OutputWriter readIntWriter = new OutputWriter(refMutSeqInt, false);
		readIntWriter.init();
	    
		// read each value and compare, replace value if it matches reserved flag
		ByteBuffer buf = ByteBuffer.allocate(PropertyReader.getInstance().getMaxBuffSize());
        FileInputStream fin = new FileInputStream(tempMutSeqInt);
        FileChannel refFc = fin.getChannel();
        int buflen = -1;
        long bpos = 0;
        while((buflen = refFc.read(buf, bpos))!=-1){
      	  int longStart = 0;
      	  int longEnd = 0;
      	  for(int i = 0; i < buflen; i++){
      		  if(buf.get(i) == ','){
      			  long index = ByteArrayUtils.atoi(buf.array(), longStart, buflen);
      			  if(index != insertFlag){
      				  readIntWriter.write(index);
      			  }
      			  else{
      				  // The flag from the original length is swapped for one from the mutated
      				  // length. For example, genomeLength 1020 writes -1030.
      				  readIntWriter.write((genomeLength+10)*-1);
      			  }
      			  longEnd++;
      			  longStart = longEnd;
      		  }
      		  else{
      			  longEnd++;
      		  }
      	  }
      	  // Advance only to just past the last comma, so a number cut off at the end of the chunk
      	  // is read again whole at the start of the next chunk. For example, chunk "12,-1010,4"
      	  // (buflen 10) writes 12 and -1010, then reads on from offset 9.
      	  bpos += longStart;
      	  buf.clear();
        }
        
        // The file is closed before it is deleted, since an open file may not be deletable.
        refFc.close();
        
        // delete old file
        tempMutSeqInt.delete();
        
        readIntWriter.close();
	}
	
	/*
	 * Log progress to console
	 */
	private void printProgress(int currentID, int count) {
		if(currentID % 1000 == 0 && currentID > 0){
			System.out.print("Progress: "+Math.round(currentID*100.0f/count)+"%\r");
		}
	}
}
