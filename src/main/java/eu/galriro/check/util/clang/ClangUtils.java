package eu.galriro.check.util.clang;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXSourceLocation;
import eu.galriro.clang.CXSourceRange;
import eu.galriro.clang.CXType;
import eu.galriro.clang.Clang;
import eu.galriro.clang.ClangCursorVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Utility methods for libclang cursors and types.
 */
public final class ClangUtils {

	/** No instances. */
	private ClangUtils() {
	}

	/** Returns the direct children of the cursor. */
	public static List<CXCursor> getDirectChildren(CXCursor cursor) {
		List<CXCursor> children = new ArrayList<>();
		Clang.clang_visitChildren(cursor, new ClangCursorVisitor() {
			/** {@inheritDoc} */
			@Override
			public CXChildVisitResult visit(CXCursor child, CXCursor parent) {
				children.add(child);
				return CXChildVisitResult.CXChildVisit_Continue;
			}
		});
		return children;
	}

	/** Returns the descendants of the cursor with the kind (in traversal order). */
	public static List<CXCursor> findChildrenWithKindRecursively(CXCursor cursor, CXCursorKind kind) {
		List<CXCursor> result = new ArrayList<>();
		Clang.clang_visitChildren(cursor, new ClangCursorVisitor() {
			/** {@inheritDoc} */
			@Override
			public CXChildVisitResult visit(CXCursor child, CXCursor parent) {
				if (Clang.clang_getCursorKind(child) == kind) {
					result.add(child);
				}
				return CXChildVisitResult.CXChildVisit_Recurse;
			}
		});
		return result;
	}

	/** Returns whether the cursor is a binary operator or a compound assignment. */
	public static boolean isBinaryOperatorOrCompoundAssignment(CXCursor cursor) {
		CXCursorKind kind = Clang.clang_getCursorKind(cursor);
		return kind == CXCursorKind.CXCursor_BinaryOperator || kind == CXCursorKind.CXCursor_CompoundAssignOperator;
	}

	/** Returns the type with all typedefs resolved. */
	public static CXType resolveTypedefs(CXType type) {
		return Clang.clang_getCanonicalType(type);
	}

	/** Returns the location of the cursor's source range in the file (without uniform path). */
	public static Optional<CheckTextRegionLocation> createTextRegionLocation(CXCursor cursor) {
		CXSourceRange extent = Clang.clang_getCursorExtent(cursor);
		CXSourceLocation start = Clang.clang_getRangeStart(extent);
		CXSourceLocation end = Clang.clang_getRangeEnd(extent);
		if (start == null || end == null || end.getOffset() < start.getOffset()) {
			return Optional.empty();
		}
		return Optional.of(new CheckTextRegionLocation(null, (int) start.getOffset(), (int) end.getOffset(),
				(int) start.getLine(), (int) end.getLine()));
	}

	/** Returns the text of the cursor's source range in the file text. */
	public static Optional<String> getCompleteNodeText(CXCursor cursor, String fileText) {
		return createTextRegionLocation(cursor).filter(location -> location.rawEndOffset <= fileText.length())
				.map(location -> fileText.substring(location.rawStartOffset, location.rawEndOffset));
	}

	/** Returns the operator of a binary operator cursor: the text between its two operands. */
	public static Optional<String> getOperatorText(CXCursor cursor, String fileText) {
		List<CXCursor> children = getDirectChildren(cursor);
		if (children.size() != 2) {
			return Optional.empty();
		}
		Optional<CheckTextRegionLocation> left = createTextRegionLocation(children.get(0));
		Optional<CheckTextRegionLocation> right = createTextRegionLocation(children.get(1));
		if (left.isEmpty() || right.isEmpty() || left.get().rawEndOffset > right.get().rawStartOffset
				|| right.get().rawStartOffset > fileText.length()) {
			return Optional.empty();
		}
		return Optional.of(fileText.substring(left.get().rawEndOffset, right.get().rawStartOffset).trim());
	}
}
