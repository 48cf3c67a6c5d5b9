/*
 * Slash-separated path held as a segment list plus a start index. popFront makes a new Path over
 * the same list and only advances the index. Empty segments are dropped, so "/a//b/" becomes [a,
 * b], and the root has no segments. equals and hashCode compare the rendered string, so paths
 * built from different lists with the same visible segments are equal.
 */
package com.firebase.client.core;

import com.firebase.client.FirebaseException;

import java.util.ArrayList;
import java.util.List;

public class Path {
    private List<String> pieces;
    private int pieceNum;

    /**
     * Strips from's segments off the front of to; from /a and to /a/b/c gives /b/c. A mismatching
     * segment, or a to shorter than from, throws FirebaseException.
     */
    public static Path getRelative(Path from, Path to) {
        String outerFront = from.getFront();
        String innerFront = to.getFront();
        if (outerFront == null) {
            return to;
        } else if (outerFront.equals(innerFront)) {
            return getRelative(from.popFront(), to.popFront());
        } else {
            throw new FirebaseException("INTERNAL ERROR: " + to + " is not contained in " + from);
        }
    }

    public Path(String path) {
        this.pieces = new ArrayList<String>();
        for (String piece : path.split("/")) {
            if (piece.length() > 0) {
                this.pieces.add(piece);
            }
        }
        this.pieceNum = 0;
    }

    private Path(List<String> pieces, int pieceNum) {
        this.pieces = pieces;
        this.pieceNum = pieceNum;
    }

    public Path child(String path) {
        ArrayList<String> newPieces = new ArrayList<String>(pieces);
        for(String piece : path.split("/")) {
            if (piece.length() > 0) {
                newPieces.add(piece);
            }
        }
        return new Path(newPieces, 0);
    }

    @Override
    public String toString() {
        if (this.pieceNum >= this.pieces.size()) {
            // The root, or a path popped past its last segment, renders as "/".
            return "/";
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i = this.pieceNum; i < this.pieces.size(); i++) {
                builder.append("/");
                builder.append(this.pieces.get(i));
            }
            return builder.toString();
        }
    }

    public String getFront() {
        if (this.pieceNum >= this.pieces.size()) {
            return null;
        } else {
            return this.pieces.get(this.pieceNum);
        }
    }

    public Path popFront() {
        int newPieceNum = this.pieceNum;
        if (newPieceNum < this.pieces.size()) {
            // Popping an already empty path stays empty instead of moving past the end.
            newPieceNum++;
        }
        return new Path(this.pieces, newPieceNum);
    }

    public Path getParent() {
        if (this.pieceNum >= this.pieces.size()) {
            return null;
        } else {
            // The root has no parent and yields null; otherwise the parent is a subList view over
            // the same list, so /a/b/c gives /a/b.
            List<String> newPieces = this.pieces.subList(this.pieceNum, this.pieces.size()-1);
            return new Path(newPieces, 0);
        }
    }

    public String getBack() {
        if (this.pieceNum < this.pieces.size()) {
            return this.pieces.get(this.pieces.size() - 1);
        } else {
            return null;
        }
    }

    public boolean isEmpty() {
        return this.pieceNum >= this.pieces.size();
    }

    public boolean contains(Path other) {
        // Segment-wise prefix test: /a contains /a/b and itself, but not /ab or /.
        if (this.pieces.size() > other.pieces.size()) {
            return false;
        } else {
            for (int i = 0; i < this.pieces.size(); i++) {
                if (! this.pieces.get(i).equals(other.pieces.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof  Path) && this.toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }
}
