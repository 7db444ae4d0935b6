package at.melvenex.super_seth.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 *
 * This class is used to give access to a program properties file
 * Singleton pattern is used that means there is only a single instance
 * of the property file in memory. Program global and local settings should
 * be implemented in this class and stored in the properties file to increase flexibility during runtime
 *
 */
public class PropertyReader
{
        /**
         * A relative name, so the file is resolved against the working directory.
         */
        private String PROP_FILENAME = "ngss.properties";
        private Properties properties;
        private static PropertyReader propertyReader;

        private String PROP_MAXBUFFSIZE = "maxBuffSize";
        private int    defaultMaxBuffSize = 53687091;

        private PropertyReader()
        {
                BufferedInputStream stream = null;
                properties = new Properties();

                try {
                        stream = new BufferedInputStream(new FileInputStream(PROP_FILENAME));

                        properties.load(stream);
                        stream.close();
                }catch (FileNotFoundException e){
                        //Create default properties file
                        properties.setProperty(PROP_MAXBUFFSIZE, String.valueOf(defaultMaxBuffSize));
                        try{
                                FileOutputStream propOutFile = new FileOutputStream(PROP_FILENAME);
                                properties.store(propOutFile, "Program generated properties file\n");
                                propOutFile.close();
                        }catch (IOException ex){
                                ex.printStackTrace();
                        }
                }catch (IOException e) {
				// Other read errors are only printed. The properties may then lack maxBuffSize,
				// and getMaxBuffSize throws NumberFormatException.
				e.printStackTrace();
                }
        }

        /**
         * Created lazily on the first call. The file is read once, so later edits to it are not
         * seen.
         */
        public static PropertyReader getInstance()
        {
                if(propertyReader == null)
                {
                        propertyReader = new PropertyReader();
                }
                return propertyReader;
        }

        public int getMaxBuffSize(){
            // The value is parsed again from the string on every call.
            return Integer.valueOf(properties.getProperty(PROP_MAXBUFFSIZE));
        }

}
