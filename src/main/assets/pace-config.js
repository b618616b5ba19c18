window.PACE_CONFIG = {
  "subjects": [
    {"key": "reading", "label": "Reading-Literacy", "items": [
      {"id": "phonics", "label": "Phonics and word recognition", "slots": [
        {"skill": "letters", "label": "Names letters and their sounds", "terms": {
          "T1": {"sheet": "Reading-Literacy T1", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Reading-Literacy T2", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Reading-Literacy T3", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104}}},
        {"skill": "decode", "label": "Reads simple words", "terms": {
          "T1": {"sheet": "Reading-Literacy T1", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Reading-Literacy T2", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Reading-Literacy T3", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104}}}]},
      {"id": "comprehension", "label": "Comprehension", "slots": [
        {"skill": "listen", "label": "Answers questions about a story heard", "terms": {
          "T1": {"sheet": "Reading-Literacy T1", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Reading-Literacy T2", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Reading-Literacy T3", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104}}}]},
      {"id": "writing", "label": "Writing", "slots": [
        {"skill": "write", "label": "Writes own name and simple words", "terms": {
          "T1": {"sheet": "Reading-Literacy T1", "start_col": "C", "index": 4, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Reading-Literacy T2", "start_col": "C", "index": 4, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Reading-Literacy T3", "start_col": "C", "index": 4, "start_row": 4, "end_row": 104}}}]}]},
    {"key": "language", "label": "Language", "items": [
      {"id": "oral", "label": "Oral language", "slots": [
        {"skill": "speak", "label": "Speaks in complete sentences", "terms": {
          "T1": {"sheet": "Language T1", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Language T2", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Language T3", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104}}},
        {"skill": "follow", "label": "Follows two-step directions", "terms": {
          "T1": {"sheet": "Language T1", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Language T2", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Language T3", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104}}}]},
      {"id": "vocabulary", "label": "Vocabulary", "slots": [
        {"skill": "words", "label": "Uses new words from stories", "terms": {
          "T1": {"sheet": "Language T1", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Language T2", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Language T3", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104}}}]}]},
    {"key": "math", "label": "Mathematics", "items": [
      {"id": "number", "label": "Numbers", "slots": [
        {"skill": "count", "label": "Counts objects up to 100", "terms": {
          "T1": {"sheet": "Mathematics T1", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Mathematics T2", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Mathematics T3", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104}}},
        {"skill": "compare", "label": "Compares numbers up to 100", "terms": {
          "T1": {"sheet": "Mathematics T1", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Mathematics T2", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Mathematics T3", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104}}}]},
      {"id": "operations", "label": "Operations", "slots": [
        {"skill": "add", "label": "Adds within 20", "terms": {
          "T1": {"sheet": "Mathematics T1", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Mathematics T2", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Mathematics T3", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104}}},
        {"skill": "subtract", "label": "Subtracts within 20", "terms": {
          "T1": {"sheet": "Mathematics T1", "start_col": "C", "index": 4, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Mathematics T2", "start_col": "C", "index": 4, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Mathematics T3", "start_col": "C", "index": 4, "start_row": 4, "end_row": 104}}}]},
      {"id": "geometry", "label": "Geometry", "slots": [
        {"skill": "shapes", "label": "Names 2D and 3D shapes", "terms": {
          "T1": {"sheet": "Mathematics T1", "start_col": "C", "index": 5, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Mathematics T2", "start_col": "C", "index": 5, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Mathematics T3", "start_col": "C", "index": 5, "start_row": 4, "end_row": 104}}}]}]},
    {"key": "gmrc", "label": "GMRC", "items": [
      {"id": "values", "label": "Good manners and right conduct", "slots": [
        {"skill": "respect", "label": "Shows respect to others", "terms": {
          "T1": {"sheet": "GMRC T1", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "GMRC T2", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "GMRC T3", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104}}},
        {"skill": "honesty", "label": "Tells the truth", "terms": {
          "T1": {"sheet": "GMRC T1", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "GMRC T2", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "GMRC T3", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104}}}]},
      {"id": "responsibility", "label": "Responsibility", "slots": [
        {"skill": "care", "label": "Takes care of own things", "terms": {
          "T1": {"sheet": "GMRC T1", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "GMRC T2", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "GMRC T3", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104}}}]}]},
    {"key": "makabansa", "label": "Makabansa", "items": [
      {"id": "community", "label": "Family and community", "slots": [
        {"skill": "family", "label": "Describes own family and school", "terms": {
          "T1": {"sheet": "Makabansa T1", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Makabansa T2", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Makabansa T3", "start_col": "C", "index": 1, "start_row": 4, "end_row": 104}}},
        {"skill": "places", "label": "Names places in the community", "terms": {
          "T1": {"sheet": "Makabansa T1", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Makabansa T2", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Makabansa T3", "start_col": "C", "index": 2, "start_row": 4, "end_row": 104}}}]},
      {"id": "citizenship", "label": "Citizenship", "slots": [
        {"skill": "rules", "label": "Follows rules at home and school", "terms": {
          "T1": {"sheet": "Makabansa T1", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104},
          "T2": {"sheet": "Makabansa T2", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104},
          "T3": {"sheet": "Makabansa T3", "start_col": "C", "index": 3, "start_row": 4, "end_row": 104}}}]}]}
  ]
};
