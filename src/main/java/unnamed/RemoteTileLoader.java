/*
 * Loads map tiles for a dataset, either from a local record cache or, on a remote session, by
 * batching pending jobs into one request string and reading the reply stream. Each job's status
 * lives in its position field. processJob handles status 2 by checking the cache or building a
 * request. attachStream moves a job to 3 when a stream arrives, and processJob then reads framed
 * records from it. readTile matches each record to a job, sets it to 4 and queues jobs for empty
 * child slots, and failures set 5. Jobs of one request share the same Shape in their second field,
 * and the job list is scanned and changed only under the inherited lock.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class RemoteTileLoader extends TileLoader2 {
  private static final Logger LOG = Logger.forName("prirotor.TileLoaderRemote");
  private final StorageBase cache;
  private final ThreadPool dispatcher;
  /**
   * Set after the first non-memory failure to store a record, so later failures of that kind are
   * not logged again.
   */
  private boolean cacheFailed;
  private RemoteDatabaseConnection session;
  private TileLoader connection;

	RemoteTileLoader(String hostname, String prefix, int port, ResultListener listener,
			 StorageBase cache, boolean reserved, ThreadPool dispatcher)
	    throws DataFormatException {
		this.cacheFailed = false;
		this.connection = new TileLoader(hostname, prefix, port, null, cache, false, dispatcher);
		this.session = this.connection.getConnection();
		this.cache = cache;
		this.dispatcher = dispatcher;
	}
	public final boolean supportsDynamicData() {
		return true;
	}
	protected final void onStop() {
		this.connection.close();
	}
	public final void requestRoot(String name, EventBridge bridge) {
		this.connection.getRoot(name, bridge);
	}
	public final void loadDynamicData(String dataset, FontRef layer, String[] tags, String[] values, Object coords, ResultListener listener) {
		this.connection.getDynamicData(dataset, layer, tags, values, coords, listener);
	}
	/**
	 * Walks from the node up through its parents and stores each one's distance in the cache,
	 * keyed by store name, node kind and parent slot: the node gets 1, its parent 2, its
	 * grandparent 3.
	 */
	protected final void onTileReady(TileNode node) {
		String name = node.getStore().getName();
		int i = 1;
		while (node != null) {
			this.cache.setIntValue(this.connection.cacheKey(name, node.getKind(), node.getParentSlot()), i);
			node = (TileNode) node.getParent();
			i += 1;
		}
	}

	private String buildTileUrl(CacheKey key) {
		Shape robj;
		String handle = this.session.getDatabaseInfo();
		
		// Without the session's database info no request can be built, so null is returned and
		// processJob submits nothing.
		if (handle == null)
			return null;
		robj = key.first;
		StringBuffer url = new StringBuffer(200);
		url.append("handle=");
		url.append(handle);
		url.append('&');
		url.append("ds=");
		url.append(key.owner.getStore().getName());
		url.append('&');

		int flags = key.owner.getStore().getLoadFlags();
		if (flags != 0) {
			url.append("v=");
			url.append(flags);
			url.append('&');
		}

		url.append("bounds=");
		url.append(robj.xs[0]);
		url.append('+');
		url.append(robj.xs[1]);
		url.append('+');
		url.append(robj.ys[0]);
		url.append('+');
		url.append(robj.ys[1]);
		url.append('&');

		url.append("level=");
		url.append(robj.originX);
		url.append('&');

		url.append("tileinfo=");
		// the jobs sent in this request share one copy of the requested area
		Shape info = new Shape();
		// Only the Shape object is new; xs and ys are the requested area's arrays by reference.
		// The object's identity is what attachStream and handleStatus match on.
		info.originX = robj.originX;
		info.xs = robj.xs;
		info.ys = robj.ys;
		key.second = info;

		int j = 0;

		// Pending jobs for the same requested area at status 0 join this request, together with
		// key itself, which processJob has already left at status 2.
		synchronized (this.lock) {
			int num = jobs.size;

			for (int i = 0; i < num; i++) {
				CacheKey worker = (CacheKey) jobs.elements[i];
				if (worker.first == robj &&
				    (worker.position == 0 || worker == key)) {

					TileNode node = worker.owner;
			
					int depth = node.getDimension();
					short index = node.findChild(worker.startX, worker.endX);
					if (node.childAt(index) != null)
						continue;
	
					int[] sx = new int[depth];
					node.computeParentBounds(index, sx);
					int[] sy = new int[depth];
					node.computeChildBounds(index, sy);

					if (j > 0) {
						url.append("+");
					}
					// Each tile adds seven values joined by '+': two parent bounds, two child
					// bounds, the owner depth minus one, startX and endX.
					url.append(sx[0]); url.append('+');
					url.append(sx[1]); url.append('+');
					url.append(sy[0]); url.append('+');
					url.append(sy[1]); url.append('+');

					url.append(node.depth - 1); url.append('+');
					url.append(worker.startX); url.append('+');
					url.append(worker.endX);
					// Status 2 plus the shared Shape lets readTile accept this job's record and
					// lets attachStream find it.
					worker.position = 2;
					worker.second = info;

					j += 1;
				}
				// At most 25 tiles go into one request; the remaining jobs stay at status 0.
				if (j >= 25) {
					break;
				}
			}			
		}

		return url.toString();
	}

	protected final CacheKey findJobByStatus(int queueType) {
		// On a remote session, queue type 0 yields no job while database info is missing, since
		// buildTileUrl could not build a request.
		if (this.session.isRemote() && (queueType == 0) && (this.session.getDatabaseInfo() == null))
			return null;
		return super.findJobByStatus(queueType);
	}
	private final String readTile(byte[] data, int readTo, int depth, int level, Dataset2 store) throws DataFormatException {
		ByteSource input = new ByteSource(data, readTo);
		CacheKey worker = null;

		synchronized (this.lock) {
			int i = 0;
			while (i < this.jobs.size) {
				worker = (CacheKey) this.jobs.elements[i];
				boolean levelMatches = worker.endX == level;
				boolean depthMatches = worker.startX == depth;
				boolean sameStore = worker.owner.getStore() == store;
				boolean sent = worker.second != null;
				if (levelMatches && depthMatches && sameStore && sent)
					break;
				worker = null;
				i += 1;
			}
			// Null tells processJob not to cache the record.
			if (worker == null)
				return null;
		}

		// Parsing runs outside the lock, so other threads can use the job list meanwhile; the job
		// is held by reference.
		TileNode tile = (TileNode) worker.owner.getChild(worker.kind, input);
		worker.target = tile;
		worker.position = 4;

		synchronized (this.lock) {
			Shape robj = worker.first;
			Shape ro = worker.second;

			if ((tile != null) &&
			    ((robj.originX < tile.depth) || (ro.originX < tile.depth))) {

				int len = tile.getDimension();
				for (short i = 0; i < tile.childCount(); i++) {
					if (tile.childAt(i) == null) {
						int[] ex = new int[len];
						int[] ep = new int[len];
						tile.computeParentBounds(i, ex);
						tile.computeChildBounds(i, ep);
						
						int prio;
						// An empty slot inside the request's area gets status 2 and keeps the
						// shared Shape. One only inside the original area gets status 0, and any
						// other slot is skipped.
						if ((ro.originX < tile.depth) &&
						    MultiLanguage.allInside(ro.xs, ro.ys, ex, ep))
							prio = 2;
						else if ((robj.originX < tile.depth) &&
							 MultiLanguage.allInside(robj.xs, robj.ys, ex, ep))
							prio = 0;
						else
							continue;

						CacheKey workerNew = new CacheKey(tile, tile.slotType(i), tile.slotSize(i), i);
						workerNew.first = robj;
						workerNew.second = (prio == 2) ? ro : null;
						workerNew.position = prio;
						// A job matching the same key is replaced in place rather than appended
						// again.
						int j = 0;
						while (j < this.jobs.size) {
							CacheKey wo = (CacheKey) this.jobs.elements[j];
							if (wo.matchesKey(workerNew)) {
								break;
							}
							j += 1;
						}
						if (j == this.jobs.size) {
							this.jobs.add(workerNew);
						} else {
							this.jobs.elements[j] = workerNew;
						}
					}
				}
			}		
			int ndepth = computePriority(robj);
			// originY is only ever lowered here, and the area is dispatched again only when it
			// drops.
			if (ndepth < robj.originY) {
				robj.originY = (short) ndepth;
				robj.dispatch();
			}
		}
		releaseMemory();
		
		return this.connection.cacheKey(worker.owner.getStore().getName(), worker.startX, worker.endX);
	}

	protected final void processJob(CacheKey worker) throws IOException {
		String id;
		byte[] cache;

		try {
			switch (worker.position) {
			case 2:
				id = this.connection.cacheKey(worker.owner.getStore().getName(), worker.startX, worker.endX);

				cache = this.cache.loadRecord(id);
				if (cache != null && this.session.getClientId() != null)
					KeyedStreamReader.applyKey(cache, worker.owner.getStore().getName(), worker.startX, worker.endX, this.session.getKey());

				// Ancestors are marked before the tile loads, whether or not it came from the
				// cache.
				onTileReady(worker.owner);

				if (cache != null) {
					loadTile(worker, new ByteSource(cache, cache.length));
				} else if (this.session.isRemote()) {
					String url = null;
					
					url = buildTileUrl(worker);
					if (url != null) {
						this.dispatcher.submit(new DatasetReadTask(this, worker, url));
					}
				} else {
					loadTile(worker, null);
				}
				break;
			case 3:
				InputStream in = worker.stream;				
				byte[] pv = new byte[10];
				// Each record is a 10-byte header followed by count body bytes. The loop ends only
				// by return or exception, so it never falls into default.
				for (;;) {
					try {
						StreamUtil.readFully(in, pv);
					} catch (IOException e) {
						in.close();
						if (worker.position == 3) {
							LOG.info("TileLoader invalid status");
							worker.position = 5;
						}
						worker.stream = null;
						return;
					}

					int count = RlibHeaderReader.readFirstValue(pv);
					// An error code in place of a length ends the stream after handleStatus
					// updates the jobs.
					if (handleStatus(worker, count)) {
						in.close();
						return;
					}

					// Lengths above 200000 are rejected before the body array is allocated.
					if (count > 200000) {
						throw new DataFormatException("Read failed. Illegal data.");
					}

					byte[] datasets = new byte[count];
					try {
						StreamUtil.readFully(in, datasets);
					} catch (IOException error) {
						throw new DataFormatException("Read failed");
					}

					int depth_nxt = RlibHeaderReader.readSecondValue(pv);
					int level_nxt = RlibHeaderReader.readThirdValue(pv);
					
					String id_nxt = readTile(datasets, count, depth_nxt, level_nxt,
								 worker.owner.getStore());

					// Only records matched to a job are written to the cache. Memory errors are
					// logged every time, other failures only once.
					if (id_nxt != null) {
						try {
							if (this.session.getClientId() != null)
								KeyedStreamReader.applyKey(datasets, worker.owner.getStore().getName(), depth_nxt, level_nxt, this.session.getKey());
							this.cache.storeRecord(id_nxt, worker.owner.getStore().getDimensions(), datasets);
							onTileReady(worker.owner);
						} catch (OutOfMemoryError e) {
							LOG.log("TileLoader failed to cache", e);
						} catch (Throwable e) {
							if (!this.cacheFailed) {
								LOG.log("TileLoader failed to cache", e);
							}
							this.cacheFailed = true;
						}
					}
				}
			default:
				break;
			}
		} catch (Throwable e) {
			worker.position = 5;
			if (worker.stream != null) {
				worker.stream.close();
				worker.stream = null;
			}
			LOG.log("TileLoader", e);
		}
	}
    
        /**
         * Returns false for a normal length so reading continues. Code 999996 expires the session
         * info and returns every job of the same request to status 0. Any other code fails every
         * job not yet at 4 and closes all attached streams, not only this request's.
         */
        private boolean handleStatus(CacheKey job, int errorCode) {
		if (TileLoader.isErrorCode(errorCode) == false) {
			return false;
		}

		if (errorCode == 999996) {
			this.session.expireInfo();
			synchronized (this.lock) {
				for (short j = 0; j < this.jobs.size; j++) {
					CacheKey retry = (CacheKey) this.jobs.elements[j];
					if (retry.second == job.second) {
						retry.position = 0;
					}
				}			
			}
		} else {
			synchronized (this.lock) {
				for (int j = 0; j < this.jobs.size; j++) {					
					CacheKey worker = (CacheKey) this.jobs.elements[j];
					if (worker.position != 4)
						worker.position = 5;
					
					if (worker.stream != null) {
						try {
							worker.stream.close();
						} catch (IOException e) { }
						worker.stream = null;
					}
				}
			}
			LOG.error(new StringBuffer().append("createTile: ").append(errorCode).toString());
		}

		return true;
	}
	public final void setStatus(String value) {
		connection.evictDataset(value);
	}
	public final ResourceBase getSource() {
		return session;
	}
	static RemoteDatabaseConnection getSessionOf(RemoteTileLoader loader) {
		return loader.session;
	}	
	static Logger getLog() {
		return LOG;
	}
	/**
	 * Attaches the stream to the first job whose second is jobToFind and moves it to status 3. A
	 * missing job, or one not at status 2, is only logged.
	 */
	static void attachStream(RemoteTileLoader loader, Shape jobToFind, InputStream in) {
		boolean found = false;

		synchronized (loader.lock) {
			int i = 0;
			int num = loader.jobs.size;
			while (i < num) {
				CacheKey worker = (CacheKey) loader.jobs.elements[i];
				if (worker.second == jobToFind) {
					if (worker.position != 2) {
						LOG.info("TileLoader wrong status 2");
					}
					worker.stream = in;
					worker.position = 3;
					found = true;
					break;
				}
				i += 1;
			}

			if (found == false) {
				LOG.info("TileLoader, missing matching job");
			}

			// wake up all threads waiting on the lock
			loader.lock.notifyAll();
		}
	}
}
