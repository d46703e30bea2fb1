// Stand-in for the platform type: lists the record types offered to end users, from the stand-in
// record store (see README.md).
package com.torneno.enduserreporting.records;

import com.torneno.host.RecordStore;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The stand-in has one role that sees every end-user record type. Of the platform's filters it
 * applies the search text (part of the name or display name, any case); the project passes the
 * other filters empty.
 */
public class SelfServiceAnalyticsRecordLookup {

  public List<EndUserRecordType> getEndUserRecordTypesForRole(PagingInfo pagingInfo, String searchText,
      List<?> filters, List<?> sorts, Optional<?> owner, Optional<?> source, boolean includeHidden) {
    return matching(searchText).stream()
        .skip(pagingInfo.getStartIndex())
        .limit(pagingInfo.getBatchSize())
        .toList();
  }

  public int getEndUserRecordTypeCountForRole(String searchText, List<?> filters, List<?> sorts,
      Optional<?> owner, Optional<?> source, boolean includeHidden) {
    return matching(searchText).size();
  }

  private static List<EndUserRecordType> matching(String searchText) {
    String search = searchText == null ? "" : searchText.toLowerCase(Locale.ROOT);
    return RecordStore.current().recordTypes().stream()
        .filter(RecordStore.StoredRecordType::isEndUser)
        .filter(type -> type.getName().toLowerCase(Locale.ROOT).contains(search)
            || type.getDisplayName().toLowerCase(Locale.ROOT).contains(search))
        .map(EndUserRecordType.class::cast)
        .toList();
  }
}
