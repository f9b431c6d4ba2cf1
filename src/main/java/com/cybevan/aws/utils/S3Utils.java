package com.cybevan.aws.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide program interface to Amazon S3 storage.
 * 
 */
public class S3Utils {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(S3Utils.class);
    
    private S3Service _s3Service;
    private S3Bucket _bucket;
    private String _bucketName;
    private String _destDir;
    
    /**
     * Connect to AWS S3 storage
     * @param awsAccessKey AWS access key for your account on AWS.
     * @param awsSecretKey AWS secret key
     * @param bucketName name of S3 bucket we use for file upload/download
     * 
     * @throws S3Exception s3 service exception
     */
	public S3Utils(String awsAccessKey, String awsSecretKey, String bucketName) throws S3Exception {
		
		AWSCredentials awsCredentials = new AWSCredentials(awsAccessKey, awsSecretKey);
		try{
			this._s3Service = new RestS3Service(awsCredentials);
			// A null bucket is turned into an exception, so later uploads and deletes never run
			// with a null _bucket.
			this._bucket = this._s3Service.getBucket(bucketName);
			if (this._bucket == null) {
				throw new S3ServiceException("Invalid bucket name:" + bucketName);
			}
			this._bucketName = bucketName;
		} catch (S3ServiceException e) {
			throw new S3Exception(e);
		}
	}
	
	/**
	 * Set default dir path. All uploaded files will be created under this root path
	 * 
	 * @param destDir - default path. 
	 */
	public void setDestDir(String destDir) {
	    _destDir = destDir;
	}
	
	public String getDestDir() {
	    return _destDir;
	}
	
    /**
     * Upload a local file to the S3 bucket. The file name is used as key,
     * under the dest dir (if set) and, optionally, a yyyyMMdd timestamp dir.
     *  
     * @param uploadFile - local file that needs to be uploaded.
     * @param useTimeStampDirName - whether to put the file under a timestamp dir.
     * @throws S3Exception s3 service exception
     */

    public void upload(File uploadFile, boolean useTimeStampDirName) throws S3Exception {
    	S3Object fileObject = null;
		try {
			// Key is [destDir/][yyyyMMdd/]name. For example, destDir "logs" and file "a.txt"
			// without a timestamp give "logs/a.txt".
			String keyName = _destDir != null ? _destDir + "/" : "";
			if (useTimeStampDirName) {
			    keyName += getTimeStampDirName() + "/" + uploadFile.getName();
			} else {
			    keyName += uploadFile.getName();
			}
			
			fileObject = new S3Object(_bucket, keyName);
			fileObject.setDataInputFile(uploadFile);
			_s3Service.putObject(_bucket, fileObject);
    	} catch (Exception e) {
    		throw new S3Exception(uploadFile.getAbsolutePath(), e);
    	} finally {
    	    // Runs on success and failure, so the file stream is always closed here.
    	    safeCloseS3ObjectInputStream(fileObject);
    	}
    }
     
    public void upload(InputStream inStream, String uploadFileName, long size, String contentType, boolean useTimeStampDirName) throws S3Exception {
    	S3Object fileObject = null;
		try {
			String keyName = _destDir != null ? _destDir + "/" : "";
			if (useTimeStampDirName) {
			    keyName += getTimeStampDirName() + "/" + uploadFileName;
			} else {
			    keyName += uploadFileName;
			}
			fileObject = new S3Object(_bucket, keyName);
			// The caller's stream is closed by this method, even when putObject fails.
			fileObject.setDataInputStream(inStream);
			// size is sent as Content-Length, so it must equal the bytes the stream yields.
			fileObject.setContentLength(size);
			fileObject.setContentType(contentType);
			
			_s3Service.putObject(_bucket, fileObject);
		} catch (Exception e) {
    		throw new S3Exception(uploadFileName, e);
    	} finally {
    	    safeCloseS3ObjectInputStream(fileObject);
    	}
    }
    
    /**
     * Deletes objects whose name matches dirPattern and whose parsed date is at or before date, in
     * ms since epoch. Errors are logged, not thrown, and the first failure stops the loop, leaving
     * later objects in place.
     */
    public void deleteDirs(String dirPattern, String datePattern, long date) {
        try {
            Pattern compiledDirPattern = Pattern.compile(dirPattern);
            S3Object[] bucketObjects = _s3Service.listObjects(_bucketName);

            for (S3Object obj : bucketObjects) {
                if (isRemovable(compiledDirPattern, obj.getName(), datePattern, date)) {
                    LOGGER.info("Deleting object : " + obj.getName());
                    _s3Service.deleteObject(_bucket, obj.getKey());
                }
            }
        } catch (S3ServiceException e) {
            LOGGER.error("Error while trying to delete dirs : ", e);
        }
    }

    private String getTimeStampDirName(long date) {
        // Formatted in the JVM default time zone, so the dir name depends on where this runs.
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    private String getTimeStampDirName() {
        return getTimeStampDirName(System.currentTimeMillis());
    }
    
    // The first group of dirPattern is parsed with datePattern; objects dated at or before date are removable.
    public boolean isRemovable(Pattern dirPattern, String objectName, String datePattern, long date) {
        Matcher m = dirPattern.matcher(objectName);
        if (m.matches()) {
            // dirPattern must have at least one capture group, or group(1) throws.
            String dirName = m.group(1);
            long objDate = getDateFromDirName(datePattern, dirName);
            // -1 marks a name datePattern can't parse, and such objects are never removable.
            if (objDate != -1) {
                if (objDate <= date) {
                    return true;
                }
            }
        }
        return false;
    }

    private long getDateFromDirName(String datePattern, String dirName) {
        long retVal = -1;
        try {
            // A new formatter on each call avoids sharing SimpleDateFormat, which is not
            // thread-safe. It parses in the default time zone.
            Date date = new SimpleDateFormat(datePattern).parse(dirName);
            retVal = date.getTime();
        } catch (ParseException e) {
        }
        return retVal;
    }
    
    /**
     * Accepts null so the finally blocks still work when S3Object construction failed. Close
     * errors are only logged, so they never replace the upload exception.
     */
    private void safeCloseS3ObjectInputStream(S3Object s3Obj) {
        if (s3Obj == null) {
            return;
        }
        
        try {
            s3Obj.closeDataInputStream();
        } catch (IOException e) {
            LOGGER.warn("IOException closing input stream", e);
        }
    }
}
