/*
 * Deletes a ZooKeeper subtree through a work-request pool, one znode per request. processItem
 * takes a DelZnodePath and, on retries, first sleeps with exponential backoff. It then deletes a
 * childless znode, splits a znode with children into one request per child plus a follow-up
 * request for itself, or expands a not-yet-loaded znode from its local listing plus any ZooKeeper
 * children with no local counterpart. Every outcome is returned as a WorkReport carrying the next
 * DelZnodePath items, a retry count and a success flag. The ZooKeeper client given to the
 * constructor is shared by all calls.
 */
package com.huawei.zookeeper.redundancy.core;

import com.huawei.zookeeper.redundancy.RedundancyConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.tools.util.WorkReport;
import org.apache.hadoop.tools.util.WorkRequest;
import org.apache.hadoop.tools.util.WorkRequestProcessor;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperDeleteProcessor 
		implements WorkRequestProcessor<DelZnodePath, DelZnodePath[]> {

	private static final Logger LOG = LoggerFactory.getLogger(ZookeeperDeleteProcessor.class);
	
	private ZooKeeper zooKeeper;
	
	public ZookeeperDeleteProcessor(ZooKeeper zooKeeper) {
		this.zooKeeper = zooKeeper;
	}
	
	/**
	 * find new added files/directories when copying or after copy failed.
	 */
	private DelZnodePath[] findNewAddedZnodes(ZnodePath parent) throws Exception {
		
		// This guard runs before any ZooKeeper child lookup in this method; processItem has no
		// such check.
		if(null == zooKeeper) {
			throw new Exception("Zookeeper is null.");
		}
		
		List<DelZnodePath> delZnodes = new ArrayList<DelZnodePath>();
		
		String parentZnodePath = parent.getZnodePath();
		String parentZnodeLocalPath = parent.getLocalZnodePath();
		
		ZnodePath[] zkChildren = CommonUtils.getZKChildren(parent, zooKeeper);  //znode in zookeeper
		ZnodePath[] subListFiles = CommonUtils.getSubListFiles(parentZnodePath, parentZnodeLocalPath);
		File[] allSubFiles = (new File(parentZnodeLocalPath)).listFiles();
		
		//no new added, or nothing stored locally
		if (allSubFiles == null || subListFiles.length == allSubFiles.length) {
			return new DelZnodePath[0];
		}
		
		//copy failed, need to delete all child znodes. find all children
		if (subListFiles.length == 0) {
			for (ZnodePath zkChild : zkChildren) {
				delZnodes.add(new DelZnodePath(zkChild, 0, 1));
			}
		} 
		//copy partly failed
		else {
			
			// Membership relies on ZnodePath equality between the ZooKeeper child and the locally
			// derived entries.
			List<ZnodePath> znodePaths = Arrays.asList(subListFiles);
			
			for (ZnodePath zkChild : zkChildren) {
				if (!znodePaths.contains(zkChild)) {
					delZnodes.add(new DelZnodePath(zkChild, 0, 1));
				}
			}
		}
		
		return delZnodes.toArray(new DelZnodePath[delZnodes.size()]);
	}
	
	
	public WorkReport<DelZnodePath[]> processItem(WorkRequest<DelZnodePath> workRequest) {
		
		DelZnodePath delZnodePath = workRequest.getItem();
		
		int retry = workRequest.getRetry();
		
		ZnodePath znodePath = delZnodePath.getZnodePath();
		String strZnodePath = znodePath.getZnodePath();
		
		
		LOG.debug("Delete processItem : {}", znodePath);
		
		List<DelZnodePath> tmpDelZnodes = new ArrayList<DelZnodePath>();
		boolean deleteFailed = false;
		boolean processDelete = false;
		WorkReport<DelZnodePath[]> result;
		
		try {
			// The wait doubles with each retry: retry 1 sleeps SLEEP_TIME*2, retry 2 sleeps *4,
			// retry 3 sleeps *8. A first attempt (retry 0) does not wait.
			if (retry > 0) {
				int sleepSeconds = 2;
				for (int i = 1; i < retry; i++) {
					sleepSeconds = sleepSeconds * 2;
				}
				try {
					Thread.sleep(RedundancyConstant.SLEEP_TIME * sleepSeconds);
				} catch (InterruptedException ie) {
					LOG.debug("Interrupted while sleeping in exponential backoff.");
				}
			}
				
			if (!delZnodePath.isEverLoaded()) {
				
				//file/empty folder, delete directly
				if (delZnodePath.toBeDeleted() 
						&& CommonUtils.getZKChildren(znodePath, zooKeeper).length == 0) {
					// The code treats a true return from deleteZnode as a failed delete.
					deleteFailed = CommonUtils.deleteZnode(zooKeeper, strZnodePath);
					processDelete = true;
				} 
				//folder with children
				else if (delZnodePath.toBeDeleted() 
						&& CommonUtils.getZKChildren(znodePath, zooKeeper).length > 0) {
					for (ZnodePath delChildZnode : CommonUtils.getZKChildren(znodePath, zooKeeper)) {
						tmpDelZnodes.add(new DelZnodePath(delChildZnode, 0, 1));
					}
					// The parent is appended after its children, so it comes back as a separate
					// request.
					tmpDelZnodes.add(new DelZnodePath(znodePath, 1, 1));
				} 
				//need to load the znode
				else {
					
					ZnodePath[] subListFiles = CommonUtils.getSubListFiles(strZnodePath, znodePath.getLocalZnodePath());
					
					for(ZnodePath znode : subListFiles) {
						tmpDelZnodes.add(new DelZnodePath(znode, 0));
					}
					
					// Each call queries ZooKeeper and the disk again, so the two results can
					// differ.
					if(findNewAddedZnodes(znodePath).length > 0) {
						tmpDelZnodes.addAll(Arrays.asList(findNewAddedZnodes(znodePath)));
					}
				}
			} 
			//delete the znodes which be added during copy process
			else {
					
				// For an already-loaded entry, a znode that still has children is passed back
				// unchanged, so it is tried again later.
				if (CommonUtils.getZKChildren(znodePath, zooKeeper).length == 0) {
					deleteFailed = CommonUtils.deleteZnode(zooKeeper, strZnodePath);
					processDelete = true;
				} else {
					tmpDelZnodes.add(delZnodePath);
				}
			}
			
			// A failed delete re-sends the znode and raises the retry count, so the next attempt
			// backs off for longer.
			if (processDelete && deleteFailed) {
				LOG.error("Exception when delete new added znode {}, already try {} times",
						strZnodePath, retry);
				tmpDelZnodes.add(new DelZnodePath(znodePath, 1, 1));
				result = new WorkReport<DelZnodePath[]>(tmpDelZnodes.toArray(
						new DelZnodePath[tmpDelZnodes.size()]), 
						retry + 1, false);
			} else {
				result = new WorkReport<DelZnodePath[]>(tmpDelZnodes.toArray(
						new DelZnodePath[tmpDelZnodes.size()]), 
						0, true);
			}
		} catch (Exception e) {
			LOG.error("Exception when identify new added znode {}. Will send for retry.", 
					strZnodePath, e);
			
			// Any partial expansion is dropped and only the original znode is re-sent. Its third
			// argument mirrors toBeDeleted(), so a pending delete is kept.
			tmpDelZnodes.clear();
			tmpDelZnodes.add(new DelZnodePath(znodePath, 
					0, (delZnodePath.toBeDeleted()? 1 : 0)));
			
			result = new WorkReport<DelZnodePath[]>(tmpDelZnodes.toArray(
					new DelZnodePath[tmpDelZnodes.size()]), 
					retry + 1, false, e);
		}
		
		return result;
	}

}
