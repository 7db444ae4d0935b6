/*
 * Parses command-line options for a sequencing simulation and checks them. It derives the output
 * file paths in an output folder and records the rates and paths in the PropertyLogger singleton,
 * then writes a log. It then runs TestGenerator to build reads from the reference sequence and
 * sorts the reads file. Invalid arguments print a reason and the option help to standard error.
 * Any exception, including a parse failure, ends the program with status 1.
 */
package at.melvenex.super_seth;

import at.melvenex.super_seth.util.PropertyReader;
import at.melvenex.util.PropertyLogger;
import at.melvenex.util.VersionHelper;

import java.io.File;
import java.util.Arrays;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

public class Main 
{
	/**
	 * Printed in the startup banner next to the version VersionHelper reports for TestGenerator.
	 */
	public static final String version = "1.0";
	
	
	public static void main( final String[] args ) throws Exception
	{
		System.out.println("\nNext Generation Sequencing Simulation " + Main.version + " (" + VersionHelper.getVersion(TestGenerator.class) + ")");
		
		OptionParser optionParser = new OptionParser();
		// When -m is absent, valueOf yields the default, so the rate is 0.01.
		OptionSpec<Double> mutationRatePar = optionParser.accepts("m", "Mutation rate").
				withOptionalArg().ofType(Double.class).defaultsTo(0.01);
				
		OptionSpec<Double> readErrorPar    = optionParser.accepts("r", "Read error").
				withOptionalArg().ofType(Double.class).defaultsTo(0.02);
		OptionSpec<File>   inputFilePar    = optionParser.accepts("i", "Reference Sequence").
				withRequiredArg().ofType(File.class);
		OptionSpec<File>   outputFolderPar = optionParser.accepts("o", "Output folder").
				withRequiredArg().ofType(File.class);
		OptionSpec<Integer>readLengthPar   = optionParser.accepts("l", "Read length").
				withRequiredArg().ofType(Integer.class).defaultsTo(72);
		OptionSpec<Integer>coveragePar     = optionParser.accepts("c", "Coverage").
				withRequiredArg().ofType(Integer.class).defaultsTo(15);
		// The default text is only shown in help, because the prefix at 56 is taken from -n only
		// when options.has reports the flag.
		OptionSpec<String> outputPrefixPar = optionParser.accepts("n", "Prefix for output files").
				withOptionalArg().ofType(String.class).defaultsTo("<name of input file>");
		// Any of -?, -h or --help sends control to the help branch, since the run condition
		// requires help to be absent.
		OptionSpec<?> 	   help 		   = optionParser.acceptsAll(Arrays.asList("?", "h", "help"), "Show help");
		
		try
		{
			// Unknown options or values of the wrong type throw here and are reported by the catch
			// block.
			OptionSet options = optionParser.parse(args);
			
			//check whether all parameters are specified:
			if ( !options.has(help) && options.hasArgument(inputFilePar) && options.valueOf(inputFilePar).exists() && 
					readLengthPar.value(options) > 0 && coveragePar.value(options) > 0 &&
					options.hasArgument(outputFolderPar))
			{
				File inputFile  = options.valueOf(inputFilePar);
				File outputFolder = options.valueOf(outputFolderPar);
				// mkdirs also creates missing parent folders.
				if ( !outputFolder.exists() )
					outputFolder.mkdirs();
				// With no -n, an input named genome.fa and a "/" separator give "/genome.fa_", so
				// files become, for example, out/genome.fa_RefReads.
				String outputPrefix = File.separator + (options.has(outputPrefixPar) ? options.valueOf(outputPrefixPar) : inputFile.getName()) + "_";
			
				File refMutSeq = 	new File( outputFolder.getAbsolutePath() + outputPrefix + "RefMutSeq");
				File refMutSeqInt = new File( outputFolder.getAbsolutePath() + outputPrefix + "RefMutSeqInt");
				File refReads = 	new File( outputFolder.getAbsolutePath() + outputPrefix + "RefReads");
				File refReadsInt = 	new File( outputFolder.getAbsolutePath() + outputPrefix + "RefReadsInt");
				File denovoReadsInt=  new File( outputFolder.getAbsolutePath() + outputPrefix + "DenovoReadsInt");
				File coverageFile = new File( outputFolder.getAbsolutePath() + outputPrefix + "Coverage");
				
				File logFile = new File( outputFolder.getAbsolutePath() + outputPrefix + "log" );
				
				// Both rates are accepted only in the inclusive range 0.0 to 1.0.
				if ( options.valueOf(mutationRatePar) < 0 || options.valueOf(mutationRatePar) > 1 )
					throw new Exception( "Mutation rate must be between 0.0 and 1.0.");
				if ( options.valueOf(readErrorPar) < 0 || options.valueOf(readErrorPar) > 1 )
					throw new Exception( "Read error must be between 0.0 and 1.0.");
				double mutRateGenome = options.valueOf(mutationRatePar);
				double mutRateReads = options.valueOf(readErrorPar);
				
				// The buffer must hold more than two reads. With a read length of 72, maxBuffSize
				// must be at least 145.
				if ( PropertyReader.getInstance().getMaxBuffSize() <= 2 * options.valueOf(readLengthPar))
					throw new Exception( "Read length must not exceed maxBuffSize. Please change the config file." );
				
				System.out.println("----------------------");
				System.out.println("Starting up simulation");
				System.out.println("----------------------\n");
				
				TestGenerator generator = new TestGenerator();
				
				PropertyLogger logger = PropertyLogger.getInstance();
				// The logger is initialised with the folder before any rate or path is logged into
				// it.
				logger.init( outputFolder.getAbsolutePath() + File.separator );
				
				logger.logMutationRate( mutRateGenome );
				logger.logReadError( mutRateReads );

				logger.logDenovoReadsIntPath( denovoReadsInt );
				logger.logRefMutSeqIntPath( refMutSeqInt );
				logger.logRefMutSeqPath( refMutSeq );
				logger.logRefReadsIntPath( refReadsInt );
				logger.logRefReadsPath( refReads );
				logger.logCoveragePath( coverageFile );
				// The log is first written before the simulation starts and is written again at
				// 104 after sorting.
				PropertyLogger.getInstance().writeLog( logFile );
				
				//start simulation			
				generator.generateTest(options.valueOf(readLengthPar), options.valueOf(coveragePar), inputFile);
				
				System.out.println("Sorting sequences...");
				// The path comes from the logger, so this sorts the RefReads file registered at
				// 93.
				generator.sortFile(logger.getRefReadsPath());
				System.out.println("\nDone.");
				
				PropertyLogger.getInstance().writeLog( logFile );
				
				System.out.println("\n-----------------");
				System.out.println("End of simulation");
				System.out.println("-----------------");
			}
			else
			{
				// A named input that does not exist gets its own message. Every other failed check
				// is reported as invalid arguments.
				if ( options.valueOf(inputFilePar) != null  && !options.valueOf(inputFilePar).exists() )
				{
					System.err.println("File not found! " + options.valueOf(inputFilePar).getPath() + " does not exist!\n");
				}
				else
				{
					System.err.println("Invalid Arguments!\n");
				}
				optionParser.printHelpOn(System.err);
			}
			
		}
		catch (Exception ex)
		{
			// The exit status 1 signals the failure to the caller.
			System.err.println("ERROR: " + ex.getMessage());
			System.exit(1);
		}
	}


}
