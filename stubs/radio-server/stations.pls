[playlist]
NumberOfEntries=2
File1=http://localhost:18000/stream
Title1=Radio Server Stream 1
Length1=-1
File2=http://localhost:18000/stream2
Title2=Radio Server Stream 2
Length2=-1
Version=2
