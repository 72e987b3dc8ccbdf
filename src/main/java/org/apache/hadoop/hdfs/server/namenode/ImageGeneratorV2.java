/*
 * Writes a synthetic HDFS fsimage that combines an existing namespace with generated directories,
 * files and blocks. The constructor loads the latest image from the configured namespace directory
 * into an FSNamesystem and works out how many blocks must be added to reach the requested total.
 * build then streams every section through one MD5-digesting buffered stream, records each
 * section's offset and length in a FileSummary, and appends that summary plus a 4-byte length
 * trailer. The shared offset counter, the saver context's string map and the saver context's
 * reference list tie the section writers together, so they must run in the order build calls them.
 */
package org.apache.hadoop.hdfs.server.namenode;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.protocol.Block;
import org.apache.hadoop.hdfs.protocol.proto.ClientNamenodeProtocolProtos;
import org.apache.hadoop.hdfs.protocolPB.PBHelperClient;
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenSecretManager;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockIdManager;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockInfoContiguous;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockManager;
import org.apache.hadoop.hdfs.server.common.Storage;
import org.apache.hadoop.hdfs.server.common.StorageInfo;
import org.apache.hadoop.hdfs.server.namenode.snapshot.Snapshot;
import org.apache.hadoop.hdfs.server.namenode.snapshot.SnapshotSectionGenerator;
import org.apache.hadoop.hdfs.util.Canceler;
import org.apache.hadoop.hdfs.util.MD5FileUtils;
import org.apache.hadoop.hdfs.util.ReadOnlyList;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.MD5Hash;

/**
 * Callers construct an instance, which loads the source image at once, may adjust partition size
 * and name lengths, then call build; the getters report the block ids and counts that build
 * assigns.
 */
public class ImageGeneratorV2 {

    /**
     * Keeps the low 24 bits of a string-table id; as an int expression it evaluates to 16777215
     * before widening to long.
     */
    private static final long USER_GROUP_STRID_MASK = (1 << 24) - 1;
    /**
     * Bit position of the user string id in the packed permission long; the group id sits at bit
     * 16 and the mode bits fill the low 16.
     */
    private static final int USER_STRID_OFFSET = 40;
    private static final int GROUP_STRID_OFFSET = 16;

    private static final Log LOG = LogFactory.getLog(ImageGeneratorV2.class);

    private int dirsCount, filesPerDir;
    /**
     * blockNumToGen is first the requested total, but init replaces it with the number of blocks
     * still missing after the loaded image's own blocks are counted.
     */
    private long blocksCount, blockNumToGen;

    private long txid;
    /**
     * Maximum number of generated inodes per INODE section; the original inodes use the configured
     * loader partition size instead.
     */
    private int partitionFullSize = 1024 * 1024;
    /**
     * Replaced in init by the last block id allocated in the loaded image; generated block ids
     * start one above it.
     */
    private long startBlock = 1L << 30;
    private FSNamesystem fsn;
    private SaveNamespaceContext ctx;
    private FSImageFormatProtobuf.Saver saver;
    private int fileNameLength = 13;
    private int dirNameLength = 13;
    private Configuration conf;
    /**
     * Replaced in init by the loaded namespace's last inode id; generated inode ids are numbered
     * upward from it.
     */
    private long lastInodeId = INodeId.ROOT_INODE_ID;

    /**
     * Starts past the magic header because that header is written before the first section and is
     * not part of any section's length.
     */
    private long currentOffset = FSImageUtil.MAGIC_HEADER.length;

  /**
   * Block count of the loaded image, taken from the block manager in init.
   */
  private long originalNumBlocks = 0;

    public ImageGeneratorV2(Configuration conf, int dirsCount,
                            int filesPerDir, long blocksCount, long txid) throws IOException {
        this.dirsCount = dirsCount;
        this.filesPerDir = filesPerDir;
        this.blocksCount = blocksCount;
        this.txid = txid;
        this.conf = conf;
        // Set here so the field has a value, though init overwrites it once the original block
        // count is known.
        this.blockNumToGen = this.blocksCount;
        init();
    }

    public void setPartitionFullSize(int size) {
        this.partitionFullSize = size;
    }

    public void setFileNameLength(int length) {
        this.fileNameLength = length;
    }

    public void setDirNameLength(int length) {
        this.dirNameLength = length;
    }

    /**
     * Rounds the generated block count down to a multiple of the file count, because each
     * generated file gets the same whole number of blocks, then adds the original blocks. Example:
     * 800 to generate, 10 dirs with 7 files each gives 70 files, so 800 / 70 * 70 = 770, and with
     * 200 original blocks it returns 970. A zero dirsCount or filesPerDir makes the integer
     * division throw ArithmeticException.
     */
    public long getTotalNumBlock() {
        int totalFiles = dirsCount * filesPerDir;
        return blockNumToGen / totalFiles * totalFiles + originalNumBlocks;
    }

    /**
     * Reads blockpoolID from the VERSION file of the first storage directory. If the file cannot
     * be read it logs the error and returns the empty string; a missing property yields null from
     * Properties.getProperty.
     */
    public String getBlockPoolID() {
        Storage.StorageDirectory sd = fsn.getFSImage().getStorage().getStorageDir(0);
        String id = "";
        try {
            Properties props = StorageInfo.readPropertiesFile(sd.getVersionFile());
            id = props.getProperty("blockpoolID");
        } catch (IOException e) {
            LOG.error("not able to read properties from VERSION file", e);
        }
        return id;
    }

    /**
     * Matches the highest id createINodeSections assigns, because block ids run from startBlock +
     * 1 through startBlock + the rounded generated count.
     */
    public long getLastBlockID() {
        int totalFiles = dirsCount * filesPerDir;
        return startBlock + blockNumToGen / totalFiles * totalFiles;
    }


    /**
     * Despite the name, startBlock has already been replaced by the loaded image's last allocated
     * block id, so this returns that id.
     */
    public long getOriginLastBlockID() {
        return startBlock;
    }
    public long getNumBlocksToGen() {
        int totalFiles = dirsCount * filesPerDir;
        return blockNumToGen / totalFiles * totalFiles;
    }


    /**
     * The file name pads txid to 19 digits, so txid 42 becomes fsimage_0000000000000000042. The
     * FileChannel shares its position with fout, which lets commitSection measure section lengths
     * once the buffered stream is flushed.
     */
    public void build(String imagePath) throws IOException {
        File image = new File(imagePath + File.separator + String.format("fsimage_%019d", txid));
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(image);
            FileChannel channel = fout.getChannel();
            MessageDigest digester = MD5Hash.getDigester();
            OutputStream underlyingOutputStream = new DigestOutputStream(
                    new BufferedOutputStream(fout), digester);
            underlyingOutputStream.write(FSImageUtil.MAGIC_HEADER);

            // The layout version is this Hadoop's own rather than taken from the loaded image.
            FsImageProto.FileSummary.Builder b = FsImageProto.FileSummary
                    .newBuilder().setOndiskVersion(FSImageUtil.FILE_VERSION)
                    .setLayoutVersion(NameNodeLayoutVersion.CURRENT_LAYOUT_VERSION);

            // Order matters: inode sections add the generated directories to the root, so the
            // directory sections must come after them. The reference section follows the directory
            // and snapshot diff sections, which register the references it lists. The string table
            // comes last because saving inodes registers user and group names in the saver
            // context's string map.
            createNameSection(b, underlyingOutputStream, channel);
            createINodeSections(b, underlyingOutputStream, channel);
            createINodeDirectorySections(b, underlyingOutputStream, channel);
            createFUCSection(b, underlyingOutputStream, channel);
            createSnapshotSection(b, underlyingOutputStream, channel);
            createSnapshotDiffSection(b, underlyingOutputStream, channel);
            createInodeRefSection(b, underlyingOutputStream, channel);

            createSecrectManagerSection(b, underlyingOutputStream, channel);
            createCacheManagerSection(b, underlyingOutputStream, channel);
            createStringTableSection(b, underlyingOutputStream, channel);

            // The flush moves buffered bytes to the file before the summary is written, matching
            // what commitSection does after each section.
            underlyingOutputStream.flush();
            FsImageProto.FileSummary summary = b.build();

            summary.writeDelimitedTo(underlyingOutputStream);

            // The trailer counts the varint length prefix that writeDelimitedTo adds as well as
            // the message. Example: a 300-byte summary needs a 2-byte varint, so 302 is stored,
            // and a reader can step back that far from the trailer to find the summary.
            int length = CodedOutputStream
                    .computeRawVarint32Size(summary.getSerializedSize())
                    + summary.getSerializedSize();
            byte[] lengthBytes = new byte[4];
            // ByteBuffer defaults to big-endian, so the four bytes hold the length most
            // significant byte first.
            ByteBuffer.wrap(lengthBytes).asIntBuffer().put(length);
            underlyingOutputStream.write(lengthBytes);

            IOUtils.cleanup(LOG, underlyingOutputStream);
            // The MD5 side file is written only after the stream is closed and every byte has
            // passed through the digester. If any step throws, the catch below closes and removes
            // the partial image, and the failure reaches the caller.
            MD5FileUtils.saveMD5File(image, new MD5Hash(digester.digest()));
        }
        catch(Exception e) {
            LOG.error("exception occur.", e);
            if (fout != null) {
                IOUtils.cleanup(LOG, fout);
                image.delete();
            }
            throw new IOException("failed to write " + image, e);
        }
    }

    /**
     * Loads the newest image found in the first namespace directory into a fresh FSNamesystem,
     * which then supplies the original inodes, blocks, leases, snapshots, tokens and cache state.
     * It also sets the block and inode starting points and raises txid to the loaded image's txid
     * when the requested one is lower.
     */
    private void init() throws IOException {
        Collection<URI> imageDirs = FSNamesystem.getNamespaceDirs(conf);
        Collection<URI> editDirs = FSNamesystem.getNamespaceEditsDirs(conf);

        NNStorage storage = new NNStorage(conf, imageDirs, editDirs);
        File originalImage = FSImageTestUtil.findLatestImageFile(storage.getStorageDir(0));

        FSImage fsimage = new FSImage(conf);
        this.fsn = new FSNamesystem(conf, fsimage);
        FSImageFormatProtobuf.Loader loader = new FSImageFormatProtobuf.Loader(
                conf, fsn, false);
        loader.load(originalImage);
        BlockIdManager blockIdManager = fsn.getBlockIdManager();
        startBlock = blockIdManager.getLastAllocatedBlockId();

        this.ctx = new SaveNamespaceContext(fsn, txid,
                new Canceler());
        this.saver = new FSImageFormatProtobuf.Saver(ctx);

        BlockManager blockManager = fsn.getBlockManager();
        originalNumBlocks = blockManager.getTotalBlocks();
        // Example: a requested total of 1000 with 200 blocks already in the image leaves 800 to
        // generate. A requested total below the original count makes this negative.
        this.blockNumToGen = blocksCount - originalNumBlocks;

        this.lastInodeId = fsn.dir.getLastInodeId();
        long lastTxid = loader.getLoadedImageTxId();
        this.txid = txid > lastTxid ? txid : lastTxid;

    }

    /**
     * Only id and local name are common to every inode type; each save overload adds its own type
     * and payload.
     */
    private FsImageProto.INodeSection.INode.Builder buildINodeCommon(INode n) {
        return  FsImageProto.INodeSection.INode.newBuilder()
                .setId(n.getId()).setName(ByteString.copyFrom(n.getLocalNameBytes()));
    }

    /**
     * The flush is required because the BufferedOutputStream may still hold part of the section,
     * and the channel position only counts bytes that have reached the file. Each call covers
     * exactly the bytes written since the previous call, so writers must call it once per section
     * and never write between sections without committing.
     */
    private void commitSection(OutputStream out, FsImageProto.FileSummary.Builder summary,
                               FSImageFormatProtobuf.SectionName name, FileChannel channel) throws IOException {
        out.flush();
        long length = channel.position() - currentOffset;
        summary.addSections(FsImageProto.FileSummary.Section.newBuilder()
                .setName(name.name()).setLength(length).setOffset(currentOffset));
        currentOffset += length;
    }

    private void createNameSection(FsImageProto.FileSummary.Builder summary, OutputStream out, FileChannel channel) throws IOException {
        int totalFiles = dirsCount * filesPerDir;
        // Uses the same rounded count as getLastBlockID, so the recorded last allocated block id
        // equals the highest generated block id. The generation stamps and namespace id are fixed
        // values and do not come from the loaded image.
        long lastBlockId = startBlock + blockNumToGen / totalFiles * totalFiles;
        FsImageProto.NameSystemSection.Builder b = FsImageProto.NameSystemSection.newBuilder()
                .setGenstampV1(1000).setGenstampV1Limit(0)
                .setGenstampV2(2000).setLastAllocatedBlockId(lastBlockId)
                .setTransactionId(txid);
        b.setNamespaceId(0);
        FsImageProto.NameSystemSection s = b.build();
        s.writeDelimitedTo(out);
        commitSection(out, summary, FSImageFormatProtobuf.SectionName.NS_INFO, channel);
    }

    /**
     * Writes the original inodes first, then the generated ones in partitions of
     * partitionFullSize. Generated inode ids follow the loaded image's last inode id, with all
     * directories before all files.
     */
    private void createINodeSections(FsImageProto.FileSummary.Builder summary, OutputStream out, FileChannel channel) throws IOException {
        saveOriginInodes(summary, out, channel);

        String fileFormat = "file%0" + fileNameLength + "d";
        String dirFormat = "dir%0" + dirNameLength + "d";
        // Each generated directory counts once and each of its files once. Example: 2 directories
        // with 3 files each gives 8 inodes.
        int totalINodeCount = dirsCount * (1 + filesPerDir);
        // Blocks are split evenly across all generated files and the remainder is dropped,
        // matching the rounding in getNumBlocksToGen.
        int blocksPerFile = (int)blockNumToGen / (dirsCount * filesPerDir);

        BlockInfoContiguous[] blocks = new BlockInfoContiguous[blocksPerFile];

        int handled = 0;
        // Starts at 1, so the first generated block id is startBlock + 1 and ids increase by one
        // across every file.
        long blockID = 1;
        INodeMap inodeMap = fsn.getFSDirectory().getINodeMap();
      INode rootNode = inodeMap.get(INodeId.ROOT_INODE_ID);
        // Example: 2500 inodes with a partition size of 1000 yields sections of 1000, 1000 and
        // 500.
        for(int remaining = totalINodeCount; remaining > 0; ) {
            int partitionSize = partitionFullSize;
            if (remaining < partitionSize) {
                partitionSize = remaining;
            }
            remaining -= partitionSize;
            FsImageProto.INodeSection.Builder b = FsImageProto.INodeSection.newBuilder()
                    .setLastInodeId(lastInodeId + totalINodeCount).setNumInodes(partitionSize);
            FsImageProto.INodeSection s = b.build();
            s.writeDelimitedTo(out);
            PermissionStatus permission = PermissionStatus.createImmutable("fakeuser", "fakegroup",
                    FsPermission.createImmutable((short)0755));
            long time = System.currentTimeMillis();
            for (int inodeCount = 0; inodeCount < partitionSize; inodeCount++) {
                INode n = null;
                // handled keeps counting across partitions, so the first dirsCount inodes written
                // are directories and the rest are files.
                if (handled < dirsCount) {
                    // Directory ids run from lastInodeId + 1 to lastInodeId + dirsCount, the same
                    // ids createINodeDirectorySections uses as parents.
                    n = new INodeDirectory(lastInodeId + 1 + handled, String.format(dirFormat, handled).getBytes(),
                            permission, time);

                    save(out, n);
                    // Attaching each generated directory to the loaded root makes saveOriginDir
                    // list it among the root's children later in build.
                    rootNode.asDirectory().addChild(n);
                } else {
                    for (int blockIndex  = 0; blockIndex < blocksPerFile; blockIndex++) {
                        blocks[blockIndex] = new BlockInfoContiguous(new Block(startBlock + blockID, 128, 1000), (short)3);
                        blockID++;
                    }
                    // The number in a file's name continues from handled, so the first file is
                    // named after index dirsCount, not 0.
                    n = new INodeFile(lastInodeId + 1 + handled, String.format(fileFormat, handled).getBytes(),
                            permission, time, time, blocks, (short)3, 128 * 1024);
                    save(out, n);
                }
                handled++;
            }
            commitSection(out, summary, FSImageFormatProtobuf.SectionName.INODE, channel);
        }
    }

    /**
     * Writes every inode in the loaded inode map in INODE sections sized by the loader partition
     * setting. One iterator is shared across partitions, so each section resumes where the
     * previous one stopped. An empty map writes no section.
     */
    private void saveOriginInodes(FsImageProto.FileSummary.Builder summary, OutputStream out, FileChannel channel) throws IOException {
        INodeMap inodesMap = this.fsn.dir.getINodeMap();
        int partitionFullSize = conf.getInt("dfs.image.loader.inode.partition", 1048576);
        int remaining = inodesMap.size();
        Iterator<INodeWithAdditionalFields> iter = inodesMap.getMapIterator();
        while(remaining > 0) {
            int partitionSize = partitionFullSize;
            if(remaining < partitionSize) {
                partitionSize = remaining;
            }
            remaining -= partitionSize;
            FsImageProto.INodeSection.Builder b = FsImageProto.INodeSection.newBuilder()
                    .setLastInodeId(fsn.dir.getLastInodeId()).setNumInodes(partitionSize);
            FsImageProto.INodeSection s = b.build();
            s.writeDelimitedTo(out);

            int inodeCount = 0;
            while (iter.hasNext()) {
                INodeWithAdditionalFields n = iter.next();
                save(out, n);
                inodeCount++;
                if (inodeCount == partitionSize) {
                    break;
                }
            }
            commitSection(out, summary, FSImageFormatProtobuf.SectionName.INODE, channel);
        }
    }

    /**
     * Inodes that are not a directory, file or symlink are skipped and nothing is written for
     * them.
     */
    private void save(OutputStream out, INode n) throws IOException {
        if (n.isDirectory()) {
            save(out, n.asDirectory());
        } else if (n.isFile()) {
            save(out, n.asFile());
        } else if (n.isSymlink()) {
            save(out, n.asSymlink());
        }
    }

    private void save(OutputStream out, INodeDirectory n) throws IOException {
        FsImageProto.INodeSection.INodeDirectory.Builder b = FSImageFormatPBINode.Saver.buildINodeDirectory(n,
                saver.getSaverContext());

        FsImageProto.INodeSection.INode r = buildINodeCommon(n)
                .setType(FsImageProto.INodeSection.INode.Type.DIRECTORY).setDirectory(b).build();
        r.writeDelimitedTo(out);
    }

    private void save(OutputStream out, INodeFile n) throws IOException {

        FsImageProto.INodeSection.INodeFile.Builder b = FSImageFormatPBINode.Saver.buildINodeFile(n,
                saver.getSaverContext());

        // Blocks are appended to the file record in the file's own order.
        if (n.getBlocks() != null) {
            for (Block block : n.getBlocks()) {
                b.addBlocks(PBHelperClient.convert(block));
            }
        }

        // Only files with an under-construction feature get a client name and client machine in
        // their record.
        FileUnderConstructionFeature uc = n.getFileUnderConstructionFeature();
        if (uc != null) {
            FsImageProto.INodeSection.FileUnderConstructionFeature f =
                    FsImageProto.INodeSection.FileUnderConstructionFeature
                            .newBuilder().setClientName(uc.getClientName())
                            .setClientMachine(uc.getClientMachine()).build();
            b.setFileUC(f);
        }

        FsImageProto.INodeSection.INode r = buildINodeCommon(n)
                .setType(FsImageProto.INodeSection.INode.Type.FILE).setFile(b).build();
        r.writeDelimitedTo(out);
    }

    private void save(OutputStream out, INodeSymlink n) throws IOException {
        FSImageFormatProtobuf.SaverContext state = saver.getSaverContext();
        FsImageProto.INodeSection.INodeSymlink.Builder b = FsImageProto.INodeSection.INodeSymlink
                .newBuilder()
                .setPermission(buildPermissionStatus(n, state.getStringMap()))
                .setTarget(ByteString.copyFrom(n.getSymlink()))
                .setModificationTime(n.getModificationTime())
                .setAccessTime(n.getAccessTime());

        FsImageProto.INodeSection.INode r = buildINodeCommon(n)
                .setType(FsImageProto.INodeSection.INode.Type.SYMLINK).setSymlink(b).build();
        r.writeDelimitedTo(out);
    }

    /**
     * Packs user id, group id and mode into one long. Example: user id 1, group id 2 and mode 0755
     * (493) give (1 << 40) | (2 << 16) | 493. Ids beyond 24 bits are cut to their low 24 bits.
     */
    private static long buildPermissionStatus(INodeAttributes n,
                                              FSImageFormatProtobuf.SaverContext.DeduplicationMap<String> stringMap) {
        // The string map gives each user and group name an id, and createStringTableSection later
        // writes those same names and ids.
        long userId = stringMap.getId(n.getUserName());

        long groupId = stringMap.getId(n.getGroupName());
        return ((userId & USER_GROUP_STRID_MASK) << USER_STRID_OFFSET)
                | ((groupId & USER_GROUP_STRID_MASK) << GROUP_STRID_OFFSET)
                | n.getFsPermissionShort();
    }

    private void createRootDINode(OutputStream out, FSImageFormatProtobuf.SaverContext state, PermissionStatus permission, long time) throws IOException {
        INodeDirectory n = new INodeDirectory(INodeId.ROOT_INODE_ID, "".getBytes(), permission, time);
        FsImageProto.INodeSection.INodeDirectory.Builder rootBuilder = FSImageFormatPBINode.Saver.buildINodeDirectory(n, state);
        FsImageProto.INodeSection.INode rootNode = buildINodeCommon(n)
                .setType(FsImageProto.INodeSection.INode.Type.DIRECTORY).setDirectory(rootBuilder).build();
        rootNode.writeDelimitedTo(out);
    }

    /**
     * The original directory entries come first and include the generated directories, now
     * children of the root. Then one entry per generated directory lists its files. Example:
     * lastInodeId 16385, 2 dirs, 3 files each gives dir 16386 with children 16388 to 16390 and dir
     * 16387 with 16391 to 16393.
     */
    private void createINodeDirectorySections(FsImageProto.FileSummary.Builder summary, OutputStream out, FileChannel channel) throws IOException {

        saveOriginDir(summary, out, channel);

        for(int i = 0; i < dirsCount; i++) {
            FsImageProto.INodeDirectorySection.DirEntry.Builder b = FsImageProto.INodeDirectorySection.DirEntry.newBuilder()
                    .setParent(lastInodeId + 1 + i);
            for(int fileIndex = 0; fileIndex < filesPerDir; fileIndex++) {
                b.addChildren(lastInodeId + dirsCount + i * filesPerDir + 1+ fileIndex);
            }
            FsImageProto.INodeDirectorySection.DirEntry e = b.build();
            e.writeDelimitedTo(out);
        }
        commitSection(out, summary, FSImageFormatProtobuf.SectionName.INODE_DIR, channel);
    }

    /**
     * Writes one entry for each loaded directory that has children in its current state;
     * directories without children are left out.
     */
    private void saveOriginDir(FsImageProto.FileSummary.Builder summary, OutputStream out, FileChannel channel) throws IOException {
        Iterator<INodeWithAdditionalFields> iter = fsn.getFSDirectory().getINodeMap().getMapIterator();
        ArrayList<INodeReference> refList = saver.getSaverContext().getRefList();
        int partitionSize = 0;
        int partitionFullSize = conf.getInt("dfs.image.loader.inode.partition", 1048576);
        while(iter.hasNext()) {
            INodeWithAdditionalFields n = iter.next();

            if (!n.isDirectory()) {
                continue;
            }

            ReadOnlyList<INode> children = n.asDirectory()
                    .getChildrenList(Snapshot.CURRENT_STATE_ID);
            if (children.size() > 0) {
                FsImageProto.INodeDirectorySection.DirEntry.Builder b = FsImageProto.INodeDirectorySection.DirEntry
                        .newBuilder().setParent(n.getId());
                for (INode inode : children) {
                    // A reference child is stored by its index in the saver context's reference
                    // list, not by inode id. createInodeRefSection writes that list in the same
                    // order, so each index points to the matching reference record.
                    if (!inode.isReference()) {
                        b.addChildren(inode.getId());
                    } else {
                        refList.add(inode.asReference());
                        b.addRefChildren(refList.size() - 1);
                    }
                }
                // Partitions are measured in child count, not entry count.
                partitionSize += children.size();

                // When the running count reaches the limit, everything written so far is committed
                // before this entry is written, so this entry opens the next section.
                if(partitionSize >= partitionFullSize) {
                    commitSection(out, summary, FSImageFormatProtobuf.SectionName.INODE_DIR, channel);
                    partitionSize = 0;
                }
                FsImageProto.INodeDirectorySection.DirEntry e = b.build();
                e.writeDelimitedTo(out);
            }
        }
        // Commits whatever remains, including a zero-length section when the last entry fell right
        // after a partition commit.
        commitSection(out, summary, FSImageFormatProtobuf.SectionName.INODE_DIR, channel);
    }

    /**
     * Writes one entry, with inode id and full path, for each inode id the lease manager holds a
     * lease for. Each such inode is treated as a file.
     */
    void createFUCSection(FsImageProto.FileSummary.Builder summary, OutputStream out, FileChannel channel)
            throws IOException {
        for (long id : fsn.getLeaseManager().getINodeIdWithLeases()) {
            INodeFile file = fsn.dir.getInode(id).asFile();
            String path = file.getFullPathName();
            FsImageProto.FilesUnderConstructionSection.FileUnderConstructionEntry.Builder b = FsImageProto.FilesUnderConstructionSection.FileUnderConstructionEntry
                    .newBuilder().setInodeId(file.getId()).setFullPath(path);
            FsImageProto.FilesUnderConstructionSection.FileUnderConstructionEntry e = b
                    .build();
            e.writeDelimitedTo(out);
        }

        commitSection(out, summary, FSImageFormatProtobuf.SectionName.FILES_UNDERCONSTRUCTION, channel);
    }

    /**
     * The snapshot content comes from SnapshotSectionGenerator working on the loaded namesystem;
     * this method only commits what it wrote.
     */
    void createSnapshotSection(FsImageProto.FileSummary.Builder summary, OutputStream out,
                               FileChannel channel) throws IOException {
        SnapshotSectionGenerator snapshotSectionGenerator = new SnapshotSectionGenerator(out, fsn, summary, saver);
        snapshotSectionGenerator.generateSnapshotSection();
        commitSection(out, summary, FSImageFormatProtobuf.SectionName.SNAPSHOT, channel);
    }

    void createSecrectManagerSection(FsImageProto.FileSummary.Builder summary, OutputStream out,
                                     FileChannel channel) throws IOException {
        // The secret manager state is written as its section header, then each delegation key,
        // then each token, in that order.
        DelegationTokenSecretManager.SecretManagerState state = fsn.saveSecretManagerState();
        state.section.writeDelimitedTo(out);
        for (FsImageProto.SecretManagerSection.DelegationKey k : state.keys)
            k.writeDelimitedTo(out);

        for (FsImageProto.SecretManagerSection.PersistToken t : state.tokens)
            t.writeDelimitedTo(out);

        commitSection(out, summary, FSImageFormatProtobuf.SectionName.SECRET_MANAGER, channel);
    }

    void createCacheManagerSection(FsImageProto.FileSummary.Builder summary, OutputStream out,
                                   FileChannel channel) throws IOException {
        // Same layout as the secret manager section: the header, then every cache pool, then every
        // cache directive.
        CacheManager.PersistState state = fsn.getCacheManager().saveState();
        state.section.writeDelimitedTo(out);

        for (ClientNamenodeProtocolProtos.CachePoolInfoProto p : state.pools)
            p.writeDelimitedTo(out);

        for (ClientNamenodeProtocolProtos.CacheDirectiveInfoProto p : state.directives)
            p.writeDelimitedTo(out);

        commitSection(out, summary, FSImageFormatProtobuf.SectionName.CACHE_MANAGER, channel);
    }

    /**
     * Runs after the directory and snapshot diff sections, because those add references to the
     * saver context's list, and the list order fixes the indexes already written.
     */
    void createInodeRefSection(FsImageProto.FileSummary.Builder summary, OutputStream out,
                               FileChannel channel) throws IOException {
        List<INodeReference> refList = saver.getSaverContext().getRefList();
        for (INodeReference ref : refList) {
            FsImageProto.INodeReferenceSection.INodeReference.Builder rb = buildINodeReference(ref);
            rb.build().writeDelimitedTo(out);
        }
        commitSection(out, summary, FSImageFormatProtobuf.SectionName.INODE_REFERENCE, channel);
    }

    /**
     * A WithName reference also stores its last snapshot id and local name, and a DstReference
     * stores its destination snapshot id. Any other reference keeps only the referred id.
     */
    private FsImageProto.INodeReferenceSection.INodeReference.Builder buildINodeReference(
            INodeReference ref) throws IOException {
        FsImageProto.INodeReferenceSection.INodeReference.Builder rb = FsImageProto.INodeReferenceSection.INodeReference
                .newBuilder().setReferredId(ref.getId());
        if (ref instanceof INodeReference.WithName) {
            rb.setLastSnapshotId(((INodeReference.WithName) ref).getLastSnapshotId())
                    .setName(ByteString.copyFrom(ref.getLocalNameBytes()));
        } else if (ref instanceof INodeReference.DstReference) {
            rb.setDstSnapshotId(ref.getDstSnapshotId());
        }
        return rb;
    }

    void createSnapshotDiffSection(FsImageProto.FileSummary.Builder summary,
                                   OutputStream out, FileChannel channel) throws IOException {
        SnapshotSectionGenerator snapshotSectionGenerator = new SnapshotSectionGenerator(out, fsn, summary, saver);
        snapshotSectionGenerator.generateSnapshotDiffSection();
        commitSection(out, summary, FSImageFormatProtobuf.SectionName.SNAPSHOT_DIFF, channel);
    }

    /**
     * The entry count written in the header equals the number of entries that follow, since both
     * come from the same string map.
     */
    void createStringTableSection(FsImageProto.FileSummary.Builder summary, OutputStream out,
                                  FileChannel channel) throws IOException {
        FSImageFormatProtobuf.SaverContext state = saver.getSaverContext();
        FsImageProto.StringTableSection.Builder b = FsImageProto.StringTableSection.newBuilder()
                .setNumEntry(state.getStringMap().size());
        b.build().writeDelimitedTo(out);
        for (Map.Entry<String, Integer> e : state.getStringMap().entrySet()) {
            FsImageProto.StringTableSection.Entry.Builder eb = FsImageProto.StringTableSection.Entry
                    .newBuilder().setId(e.getValue()).setStr(e.getKey());
            eb.build().writeDelimitedTo(out);
        }
        commitSection(out, summary, FSImageFormatProtobuf.SectionName.STRING_TABLE, channel);
    }

}
