/*
 * Serializes the NameNode's snapshot state into the fsimage as length-delimited protobuf messages,
 * all written straight to one stream. generateSnapshotSection writes a header and then one
 * root-directory record per snapshot. generateSnapshotDiffSection walks the inode map and, for
 * each file or directory that carries snapshot diffs, writes a count entry followed by that many
 * diff messages. Directory diffs list their deleted children, either by inode id or as an index
 * into the saver context's reference list, and each diff is followed by its created-list names.
 * Both methods share the saver context with the inode saver, so references and strings collect
 * across the whole save.
 */
package org.apache.hadoop.hdfs.server.namenode.snapshot;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.hdfs.protocol.Block;
import org.apache.hadoop.hdfs.protocolPB.PBHelperClient;
import org.apache.hadoop.hdfs.server.namenode.FSImageFormatPBINode;
import org.apache.hadoop.hdfs.server.namenode.FSImageFormatProtobuf;
import org.apache.hadoop.hdfs.server.namenode.FSNamesystem;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto;
import org.apache.hadoop.hdfs.server.namenode.INode;
import org.apache.hadoop.hdfs.server.namenode.INodeDirectory;
import org.apache.hadoop.hdfs.server.namenode.INodeReference;
import org.apache.hadoop.hdfs.server.namenode.INodeWithAdditionalFields;
import org.apache.hadoop.hdfs.server.namenode.snapshot.DirectoryWithSnapshotFeature.DirectoryDiff;
import org.apache.hadoop.hdfs.util.Diff.ListType;

/**
 * Writes the bodies of the SNAPSHOT and SNAPSHOT_DIFF sections of the loaded namespace to the
 * given stream. The caller commits each section; references met in the diffs are registered in
 * the saver context's reference list, and names in its string map, so the INODE_REFERENCE and
 * STRING_TABLE sections have to be written afterwards.
 */
public class SnapshotSectionGenerator {

    private final OutputStream out;
    private final FSNamesystem fsn;
    private final FSImageFormatProtobuf.SaverContext context;

    public SnapshotSectionGenerator(OutputStream out, FSNamesystem fsn,
                                    FsImageProto.FileSummary.Builder summary,
                                    FSImageFormatProtobuf.Saver saver) {
        this.out = out;
        this.fsn = fsn;
        // Keeping the saver's own context, rather than a new one, lets the directory and file
        // records built here add to the same reference list and string map that the rest of the
        // image uses.
        this.context = saver.getSaverContext();
    }

    /**
     * The section header (snapshot counter, number of snapshots, snapshottable dir ids), then one
     * entry per snapshot holding its root directory.
     */
    public void generateSnapshotSection() throws IOException {
        SnapshotManager sm = fsn.getSnapshotManager();
        // The same array drives the header's id list and the entries below, so the entries come in
        // the order of those ids.
        INodeDirectory[] snapshottables = sm.getSnapshottableDirs();
        FsImageProto.SnapshotSection.Builder b = FsImageProto.SnapshotSection.newBuilder()
                .setSnapshotCounter(sm.getSnapshotCounter()).setNumSnapshots(sm.getNumSnapshots());
        for (INodeDirectory dir : snapshottables) {
            b.addSnapshottableDir(dir.getId());
        }
        // The header goes out first and on its own; the per-snapshot entries follow as separate
        // delimited messages.
        b.build().writeDelimitedTo(out);

        for (INodeDirectory dir : snapshottables) {
            for (Snapshot s : dir.getDirectorySnapshottableFeature().getSnapshotList()) {
                Snapshot.Root root = s.getRoot();
                // Each snapshot root is stored as a full directory inode record with its own id
                // and name, built by the same directory builder the inode saver uses.
                FsImageProto.INodeSection.INode r = FsImageProto.INodeSection.INode.newBuilder()
                        .setId(root.getId()).setType(FsImageProto.INodeSection.INode.Type.DIRECTORY)
                        .setName(ByteString.copyFrom(root.getLocalNameBytes()))
                        .setDirectory(FSImageFormatPBINode.Saver.buildINodeDirectory(root, context))
                        .build();
                FsImageProto.SnapshotSection.Snapshot.newBuilder().setSnapshotId(s.getId())
                        .setRoot(r).build().writeDelimitedTo(out);
            }
        }
    }

    /**
     * One entry per loaded file or directory with snapshot diffs, followed by its diffs, newest
     * first, as the loader expects them.
     */
    public void generateSnapshotDiffSection() throws IOException {
        // Every inode in the map is visited once; inodes that are neither files nor directories,
        // or that lack the snapshot feature, produce no entry.
        Iterator<INodeWithAdditionalFields> iter = fsn.getFSDirectory().getINodeMap().getMapIterator();
        while (iter.hasNext()) {
            INodeWithAdditionalFields n = iter.next();
            if (n.isFile() && n.asFile().getFileWithSnapshotFeature() != null) {
                writeFileDiffs(n.getId(), n.asFile().getFileWithSnapshotFeature().getDiffs().asList());
            } else if (n.isDirectory() && n.asDirectory().getDirectoryWithSnapshotFeature() != null) {
                writeDirectoryDiffs(n.getId(),
                        n.asDirectory().getDirectoryWithSnapshotFeature().getDiffs().asList());
            }
        }
    }

    private void writeFileDiffs(long id, List<FileDiff> diffs) throws IOException {
        FsImageProto.SnapshotDiffSection.DiffEntry.newBuilder().setInodeId(id)
                .setType(FsImageProto.SnapshotDiffSection.DiffEntry.Type.FILEDIFF)
                .setNumOfDiff(diffs.size()).build().writeDelimitedTo(out);
        // The count entry announces diffs.size() messages. Walking from the last index writes a
        // list d0, d1, d2 in the order d2, d1, d0. An empty list still gets its entry, with a
        // count of zero.
        for (int i = diffs.size() - 1; i >= 0; i--) {
            FileDiff diff = diffs.get(i);
            FsImageProto.SnapshotDiffSection.FileDiff.Builder b = FsImageProto.SnapshotDiffSection.FileDiff
                    .newBuilder().setSnapshotId(diff.getSnapshotId()).setFileSize(diff.getFileSize());
            // Diffs that recorded no block list skip the loop and leave the repeated blocks field
            // empty.
            if (diff.getBlocks() != null) {
                for (Block block : diff.getBlocks()) {
                    b.addBlocks(PBHelperClient.convert(block));
                }
            }
            // A diff without its own inode copy writes neither a name nor a copy; when a copy
            // exists, both are set together.
            if (diff.snapshotINode != null) {
                b.setName(ByteString.copyFrom(diff.snapshotINode.getLocalNameBytes()))
                        .setSnapshotCopy(FSImageFormatPBINode.Saver.buildINodeFile(diff.snapshotINode, context));
            }
            b.build().writeDelimitedTo(out);
        }
    }

    private void writeDirectoryDiffs(long id, List<DirectoryDiff> diffs) throws IOException {
        // Deleted children that are references are appended to this shared list, which keeps
        // growing across every directory written in this section.
        List<INodeReference> refList = context.getRefList();
        FsImageProto.SnapshotDiffSection.DiffEntry.newBuilder().setInodeId(id)
                .setType(FsImageProto.SnapshotDiffSection.DiffEntry.Type.DIRECTORYDIFF)
                .setNumOfDiff(diffs.size()).build().writeDelimitedTo(out);
        for (int i = diffs.size() - 1; i >= 0; i--) {
            DirectoryDiff diff = diffs.get(i);
            // Fetched before the diff is built, because its size goes into the diff message while
            // its entries are written after it.
            List<INode> created = diff.getChildrenDiff().getList(ListType.CREATED);
            FsImageProto.SnapshotDiffSection.DirectoryDiff.Builder b = FsImageProto.SnapshotDiffSection.DirectoryDiff
                    .newBuilder().setSnapshotId(diff.getSnapshotId())
                    .setChildrenSize(diff.getChildrenSize()).setIsSnapshotRoot(diff.isSnapshotRoot())
                    .setCreatedListSize(created.size());
            // Snapshot-root diffs never carry a name or a copy here, even when a snapshot inode is
            // present.
            if (!diff.isSnapshotRoot() && diff.snapshotINode != null) {
                b.setName(ByteString.copyFrom(diff.snapshotINode.getLocalNameBytes()))
                        .setSnapshotCopy(FSImageFormatPBINode.Saver.buildINodeDirectory(diff.snapshotINode, context));
            }
            for (INode deleted : diff.getChildrenDiff().getList(ListType.DELETED)) {
                if (deleted.isReference()) {
                    refList.add(deleted.asReference());
                    // The index is the reference's position in the shared list: with five
                    // references already stored, the new one is recorded as 5.
                    b.addDeletedINodeRef(refList.size() - 1);
                } else {
                    // Plain deleted children are recorded by inode id alone.
                    b.addDeletedINode(deleted.getId());
                }
            }
            // The diff message is written before its created-list entries, whose number matches
            // the createdListSize set above.
            b.build().writeDelimitedTo(out);
            // The created list follows its diff, by local name only.
            for (INode c : created) {
                FsImageProto.SnapshotDiffSection.CreatedListEntry.newBuilder()
                        .setName(ByteString.copyFrom(c.getLocalNameBytes())).build().writeDelimitedTo(out);
            }
        }
    }
}
